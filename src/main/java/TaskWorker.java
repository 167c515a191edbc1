/**
 * Worker thread that starts itself when constructed and, while running is true, polls its pool
 * every 30 ms until the queue is not empty. It then dequeues one task and executes it on this
 * thread, skipping a null result.
 */
final class TaskWorker extends Thread
{
    private boolean running;
    private final TaskPool pool;

    public TaskWorker(TaskPool pool)
    {
        this.pool = pool;
        this.running = true;
        this.start();
    }

    public final void run()
    {
        while (running)
        {
            while (TaskPool.getQueue(pool).isEmpty())
            {
                try
                {
                    Thread.sleep(30L);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            Task task;
            if ((task = TaskPool.dequeueOf(pool)) != null)
                task.execute();
        }
    }
}
