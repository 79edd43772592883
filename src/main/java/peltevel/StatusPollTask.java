package peltevel;

/** The poll after a card recharge: waits a short while on the lock, then asks for the recharge's status. */
final class StatusPollTask implements Runnable {

    private static final long POLL_DELAY = 1000;

    private final Object lock;
    private final GameController controller;

    StatusPollTask(Object lock, GameController controller) {
        this.lock = lock;
        this.controller = controller;
    }

    public final void run() {
        try {
            synchronized (lock) {
                // Waits up to POLL_DELAY (1000 ms); a notify on the lock ends the wait early. An
                // interrupt is only logged, and the status request still runs.
                lock.wait(POLL_DELAY);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // StatusTask runs on this thread rather than starting another.
        new StatusTask(GameController.getApi(controller), GameController.getSession(controller), controller,
                GameController.getAccount(controller), GameController.getPhoneNumber(controller)).run();
    }
}
