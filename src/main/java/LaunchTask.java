/*
 * Carries one payment request as a Runnable. Its package fields must be filled before run passes
 * them to PaymentHelper.pay. The outcome goes to the listener that TaskLauncher.getListener
 * returns for the owning launcher.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Runs one payment request. Success records the order, then calls onDismiss and onOption(0).
 * Failure calls onOption(1). Exceptions are only printed.
 */
final class LaunchTask  implements Runnable
{
    MIDlet midlet;
    String serviceCode;
    String portal;
    String keyword;
    String orderId;
    /**
     * Multiplied by 10 before it is passed to pay.
     */
    int delaySeconds;
    Displayable displayable;
    private TaskLauncher owner; 
        
    LaunchTask(TaskLauncher lco)
    {
        // The launcher whose listener receives every result of this task.
        owner=lco;
    }
        
    @Override
    public void run()
    {
        try
        {
            boolean res=PaymentHelper.pay( midlet, displayable,serviceCode, portal, keyword, orderId, "01", delaySeconds*10);
            System.out.println("result="+res);
            if(res)
            {
                // The order is recorded before either callback runs.
                PaymentHelper.recordOrder(orderId, 0);
                TaskLauncher.getListener(owner).onDismiss();
                TaskLauncher.getListener(owner).onOption(0);
            }
            else
                TaskLauncher.getListener(owner).onOption(1);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
