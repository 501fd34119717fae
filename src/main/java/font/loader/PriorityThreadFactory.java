/*
 * Creates named threads that set their own Android thread priority when they start, so every
 * thread from one factory gets the same name and priority.
 */
package font.loader;

import java.util.concurrent.ThreadFactory;

public class PriorityThreadFactory implements ThreadFactory {

    public String name;

    public int priority;


    public PriorityThreadFactory(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new PriorityThread(runnable, this.name, this.priority);
    }

    public static class PriorityThread extends Thread {

        public final int priority;


        public PriorityThread(Runnable target, String name, int priority) {
            super(target, name);
            this.priority = priority;
        }

        @Override
        public void run() {
            // setThreadPriority with one argument changes the calling thread, so it must run here
            // on the new thread and not in the constructor.
            android.os.Process.setThreadPriority(this.priority);
            super.run();
        }
    }
}
