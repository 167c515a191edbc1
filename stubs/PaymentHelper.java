import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the carrier billing library that the game calls through LaunchTask. It is not
 * part of the game: the real library is not in this project. It charges nothing and, unless a
 * test's own call to setPaid(true) says otherwise, answers every purchase as unpaid (pay returns
 * false and throws nothing). Nothing in the game calls setPaid.
 */
public final class PaymentHelper {
    private static volatile boolean paid;

    /**
     * For tests only: makes the following pay calls answer paid (true) or unpaid (false).
     */
    public static void setPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    /**
     * Returns true when the player paid. The arguments are those LaunchTask passes: the shown text,
     * two product codes, the billing index ("01", "02", "06", "17"), "01" and the amount.
     */
    public static boolean pay(MIDlet midlet, Displayable displayable, String text, String productId, String channelId,
                              String billingIndex, String count, int amount) {
        System.out.println("PaymentHelper stand-in: billing point " + billingIndex + ", amount " + amount
                + (paid ? ", answered paid" : ", answered unpaid"));
        return paid;
    }

    /**
     * Called by LaunchTask after a paid purchase; the stand-in keeps no order record.
     */
    public static void recordOrder(String billingIndex, int state) {
        System.out.println("PaymentHelper stand-in: order " + billingIndex + " recorded");
    }
}
