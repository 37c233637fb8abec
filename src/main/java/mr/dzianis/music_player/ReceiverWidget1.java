package mr.dzianis.music_player;

/** The small home-screen widget: the playing song's art (ArtworkCache's widget 1 art) and play/pause (ReceiverWidget4.build). */
public class ReceiverWidget1 extends ReceiverWidget4 {
}
