/**
 * Interface for reporting a chosen option number or a dismissal.
 */
public interface Callback {
   void onOption(int option);

   void onDismiss();
}
