/*
 * Runs once a burst of headset clicks has ended and turns the size of the burst into one service
 * request.
 */
package mr.dzianis.music_player;

// Acts on the number of headset clicks counted by SessionCallback
class MediaButtonRunnable implements Runnable {
    final SessionCallback session;

    MediaButtonRunnable(SessionCallback session) {
        this.session = session;
    }

    @Override
    public void run() {
        // Taking and zeroing the count first lets the next burst start again from zero.
        int clickCount = session.clickCount;
        session.clickCount = 0;
        // Counts map by their remainder of 3: one click toggles, two skip to next, three go to
        // previous, and four toggle again because 4 % 3 is 1.
        switch (clickCount % 3) {
            case 0: {
                session.service.requestPrevious();
            }
            break;
            case 1: {
                session.service.requestToggle();
            }
            break;
            case 2: {
                session.service.requestNext();
            }
            break;
        }
    }
}
