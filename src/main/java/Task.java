/**
 * A job that a TaskPool worker thread runs once.
 */
public interface Task {
   void execute();
}
