/*
 * Keeps one shared pool of five TaskWorker objects and a first-in, first-out queue of Task
 * objects. enqueue appends under a static lock; dequeue removes and returns the oldest task under
 * the same lock, or null when the queue is empty. init creates the single instance once, so
 * getInstance returns null until init has been called. The static getQueue and dequeueOf accessors
 * give other classes the private queue and dequeue, and each worker receives the pool when it is
 * built.
 */
import java.util.Vector;

public final class TaskPool {
   /**
    * A zero-length array used only as the monitor for the queue; being static, it is shared by any
    * instance.
    */
   private static byte[] lock = new byte[0];
   private static TaskPool instance;
   private TaskWorker[] workers;
   private Vector queue = new Vector();

   private TaskPool() {
      this.workers = new TaskWorker[5];
      for(byte i = 0; i < this.workers.length; ++i) {
         this.workers[i] = new TaskWorker(this);
      }

   }

   public final void enqueue(Task task) {
      synchronized(lock) {
         this.queue.addElement(task);
      }
   }

   private Task dequeue() {
      synchronized(lock) {
         if (this.queue.isEmpty()) {
            return null;
         } else {
            Task task = (Task)this.queue.elementAt(0);
            // removeElement removes the first matching element, which is the one just read at
            // index 0.
            this.queue.removeElement(task);
            return task;
         }
      }
   }

   public static void init() {
      if (instance == null) {
         instance = new TaskPool();
      }
   }

   public static TaskPool getInstance() {
      return instance;
   }

   static Vector getQueue(TaskPool pool) {
      return pool.queue;
   }

   static Task dequeueOf(TaskPool pool) {
      return pool.dequeue();
   }
}
