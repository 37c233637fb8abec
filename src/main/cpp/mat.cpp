// libmat.so: the native methods of mr.dzianis.music_player.nat.Nat, over TagLib (loaded before it as liblt.so).
// m1() reads the file named by s0 into the fields, m2(flags) writes the flagged fields back to it.
#include <jni.h>
#include <fileref.h>
#include <tag.h>
#include <tpropertymap.h>
#include <mpegfile.h>
#include <wavfile.h>
#include <aifffile.h>
#include <flacfile.h>
#include <flacpicture.h>
#include <mp4file.h>
#include <mp4coverart.h>
#include <xiphcomment.h>
#include <id3v2tag.h>
#include <attachedpictureframe.h>

using namespace TagLib;

static jfieldID fMode, fB0, fB1, fS[9], fI1, fI2, fI3, fI7, fI8, fI9;
// s0 path, s010 folder, s001 file name, s1 title, s2 artist, s3 album, s4 album artist, s5 genre, s6 lyrics
static const char *sNames[] = {"s0", "s010", "s001", "s1", "s2", "s3", "s4", "s5", "s6"};

static String jstr(JNIEnv *env, jstring s) {
    if (!s) return String();
    const jsize n = env->GetStringLength(s);
    const jchar *c = env->GetStringChars(s, nullptr);
    String r(ByteVector((const char *) c, (unsigned int) n * 2), String::UTF16LE);
    env->ReleaseStringChars(s, c);
    return r;
}

static void setStr(JNIEnv *env, jobject o, jfieldID f, const String &v) {
    const ByteVector b = v.data(String::UTF16LE);
    jstring s = env->NewString((const jchar *) b.data(), (jsize) (b.size() / 2));
    env->SetObjectField(o, f, s);
    env->DeleteLocalRef(s);
}

static String getStr(JNIEnv *env, jobject o, int i) {
    jstring s = (jstring) env->GetObjectField(o, fS[i]);
    String r = jstr(env, s);
    env->DeleteLocalRef(s);
    return r;
}

static ID3v2::Tag *id3(File *f, bool create) {
    if (auto m = dynamic_cast<MPEG::File *>(f)) return m->ID3v2Tag(create);
    if (auto w = dynamic_cast<RIFF::WAV::File *>(f)) return w->ID3v2Tag();
    if (auto a = dynamic_cast<RIFF::AIFF::File *>(f)) return a->tag();
    return nullptr;
}

static Ogg::XiphComment *xiph(File *f) {
    return dynamic_cast<FLAC::File *>(f) ? nullptr : dynamic_cast<Ogg::XiphComment *>(f->tag());
}

// The front cover (or else the first picture) of the file, empty when it has none.
static ByteVector readCover(File *f, bool &png) {
    ByteVector data;
    String mime;
    if (ID3v2::Tag *t = id3(f, false)) {
        const ID3v2::FrameList &l = t->frameList("APIC");
        for (auto it = l.begin(); it != l.end(); ++it) {
            auto p = static_cast<ID3v2::AttachedPictureFrame *>(*it);
            if (data.isEmpty() || p->type() == ID3v2::AttachedPictureFrame::FrontCover) {
                data = p->picture();
                mime = p->mimeType();
            }
        }
    } else if (auto m = dynamic_cast<MP4::File *>(f)) {
        const MP4::CoverArtList l = m->tag()->item("covr").toCoverArtList();
        if (!l.isEmpty()) {
            data = l.front().data();
            png = l.front().format() == MP4::CoverArt::PNG;
            return data;
        }
    } else {
        List<FLAC::Picture *> l;
        if (auto fl = dynamic_cast<FLAC::File *>(f)) l = fl->pictureList();
        else if (Ogg::XiphComment *x = xiph(f)) l = x->pictureList();
        for (auto it = l.begin(); it != l.end(); ++it) {
            if (data.isEmpty() || (*it)->type() == FLAC::Picture::FrontCover) {
                data = (*it)->data();
                mime = (*it)->mimeType();
            }
        }
    }
    png = mime == "image/png";
    return data;
}

// Replaces the file's pictures by the given cover (none when data is empty); false when the format keeps none.
static bool writeCover(File *f, const ByteVector &data, bool png) {
    const String mime = png ? "image/png" : "image/jpeg";
    if (ID3v2::Tag *t = id3(f, true)) {
        t->removeFrames("APIC");
        if (!data.isEmpty()) {
            auto p = new ID3v2::AttachedPictureFrame;
            p->setPicture(data);
            p->setMimeType(mime);
            p->setType(ID3v2::AttachedPictureFrame::FrontCover);
            t->addFrame(p);
        }
        return true;
    }
    if (auto m = dynamic_cast<MP4::File *>(f)) {
        if (data.isEmpty()) m->tag()->removeItem("covr");
        else {
            MP4::CoverArtList l;
            l.append(MP4::CoverArt(png ? MP4::CoverArt::PNG : MP4::CoverArt::JPEG, data));
            m->tag()->setItem("covr", l);
        }
        return true;
    }
    auto fl = dynamic_cast<FLAC::File *>(f);
    Ogg::XiphComment *x = xiph(f);
    if (!fl && !x) return false;
    if (fl) fl->removePictures(); else x->removeAllPictures();
    if (!data.isEmpty()) {
        auto p = new FLAC::Picture;
        p->setData(data);
        p->setMimeType(mime);
        p->setType(FLAC::Picture::FrontCover);
        if (fl) fl->addPicture(p); else x->addPicture(p);
    }
    return true;
}

static String prop(const PropertyMap &m, const char *key) {
    auto it = m.find(key);
    return it == m.end() || it->second.isEmpty() ? String() : it->second.front();
}

static void setProp(PropertyMap &m, const char *key, const String &v) {
    if (v.isEmpty()) m.erase(key); else m.replace(key, StringList(v));
}

extern "C" {

JNIEXPORT void JNICALL Java_mr_dzianis_music_1player_nat_Nat_i(JNIEnv *env, jobject o, jint mode) {
    if (fMode) return;
    jclass c = env->GetObjectClass(o);
    for (int i = 0; i < 9; i++) fS[i] = env->GetFieldID(c, sNames[i], "Ljava/lang/String;");
    fB0 = env->GetFieldID(c, "b0", "Z");
    fB1 = env->GetFieldID(c, "b1", "[B");
    fI1 = env->GetFieldID(c, "i1", "I");
    fI2 = env->GetFieldID(c, "i2", "I");
    fI3 = env->GetFieldID(c, "i3", "I");
    fI7 = env->GetFieldID(c, "i7", "I");
    fI8 = env->GetFieldID(c, "i8", "I");
    fI9 = env->GetFieldID(c, "i9", "I");
    fMode = env->GetFieldID(c, "m0", "I");
}

// Clears what m1 fills.
JNIEXPORT void JNICALL Java_mr_dzianis_music_1player_nat_Nat_p1(JNIEnv *env, jobject o, jint value) {
    for (int i = 1; i < 9; i++) setStr(env, o, fS[i], String());
    env->SetIntField(o, fI1, 0); env->SetIntField(o, fI2, 0); env->SetIntField(o, fI3, 0);
    env->SetIntField(o, fI7, 0); env->SetIntField(o, fI8, 0); env->SetIntField(o, fI9, 0);
    env->SetObjectField(o, fB1, nullptr);
    env->SetBooleanField(o, fB0, JNI_FALSE);
}

// Mode 1 reads tags and stream, 2 the stream only, 3 tags and stream, 4 also the cover.
// Returns 0 when read, 1 for a path with no folder or a file TagLib cannot open, 2 with no audio stream.
JNIEXPORT jint JNICALL Java_mr_dzianis_music_1player_nat_Nat_m1(JNIEnv *env, jobject o) {
    Java_mr_dzianis_music_1player_nat_Nat_p1(env, o, 0);
    const String path = getStr(env, o, 0);
    const int slash = path.rfind("/");
    if (slash < 0) return 1;
    const String name = path.substr(slash + 1);
    setStr(env, o, fS[1], path.substr(0, slash + 1));
    setStr(env, o, fS[2], name);
    const int mode = env->GetIntField(o, fMode);
    FileRef ref(path.toCString(true), true, AudioProperties::Average);
    if (ref.isNull()) return 1;
    AudioProperties *a = ref.audioProperties();
    if (!a) return 2;
    env->SetIntField(o, fI3, a->lengthInMilliseconds());
    env->SetIntField(o, fI7, a->bitrate());
    env->SetIntField(o, fI8, a->sampleRate());
    env->SetIntField(o, fI9, a->channels());
    if (mode == 2) return 0;
    Tag *t = ref.tag();
    String title = t ? t->title() : String();
    // With no title the file name without its last extension stands for it.
    if (title.isEmpty()) {
        const int dot = name.rfind(".");
        title = dot > 0 ? name.substr(0, dot) : name;
    }
    setStr(env, o, fS[3], title);
    if (t) {
        setStr(env, o, fS[4], t->artist());
        setStr(env, o, fS[5], t->album());
        setStr(env, o, fS[7], t->genre());
        env->SetIntField(o, fI1, (jint) t->track());
        env->SetIntField(o, fI2, (jint) t->year());
    }
    const PropertyMap props = ref.file()->properties();
    setStr(env, o, fS[6], prop(props, "ALBUMARTIST"));
    setStr(env, o, fS[8], prop(props, "LYRICS"));
    if (mode == 4) {
        bool png = false;
        const ByteVector cover = readCover(ref.file(), png);
        if (!cover.isEmpty()) {
            jbyteArray b = env->NewByteArray((jsize) cover.size());
            env->SetByteArrayRegion(b, 0, (jsize) cover.size(), (const jbyte *) cover.data());
            env->SetObjectField(o, fB1, b);
            env->DeleteLocalRef(b);
        }
        env->SetBooleanField(o, fB0, png);
    }
    return 0;
}

// Writes the fields whose bit is set: 1 title, 2 artist, 4 album, 8 album artist, 16 track (i1), 32 year (i2),
// 64 genre, 128 lyrics, 256 cover (b1, null removes it; b0 = PNG). Returns 0 when saved, 5 when saved but the
// format keeps no cover, 1 when the file cannot be opened, 2 when saving failed.
JNIEXPORT jint JNICALL Java_mr_dzianis_music_1player_nat_Nat_m2(JNIEnv *env, jobject o, jint flags) {
    FileRef ref(getStr(env, o, 0).toCString(true), false);
    if (ref.isNull()) return 1;
    File *f = ref.file();
    PropertyMap props = f->properties();
    if (flags & 1) setProp(props, "TITLE", getStr(env, o, 3));
    if (flags & 2) setProp(props, "ARTIST", getStr(env, o, 4));
    if (flags & 4) setProp(props, "ALBUM", getStr(env, o, 5));
    if (flags & 8) setProp(props, "ALBUMARTIST", getStr(env, o, 6));
    if (flags & 64) setProp(props, "GENRE", getStr(env, o, 7));
    if (flags & 128) setProp(props, "LYRICS", getStr(env, o, 8));
    const int track = env->GetIntField(o, fI1), year = env->GetIntField(o, fI2);
    if (flags & 16) setProp(props, "TRACKNUMBER", track > 0 ? String::number(track) : String());
    if (flags & 32) setProp(props, "DATE", year > 0 ? String::number(year) : String());
    f->setProperties(props);
    int result = 0;
    if (flags & 256) {
        ByteVector data;
        jbyteArray b = (jbyteArray) env->GetObjectField(o, fB1);
        if (b) {
            data.resize((unsigned int) env->GetArrayLength(b));
            env->GetByteArrayRegion(b, 0, (jsize) data.size(), (jbyte *) data.data());
            env->DeleteLocalRef(b);
        }
        if (!writeCover(f, data, env->GetBooleanField(o, fB0))) result = 5;
    }
    return f->save() ? result : 2;
}

}
