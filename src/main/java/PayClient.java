public abstract class PayClient {
   private static String host;
   private static String serverUrl;
   private static String payUrl;

   public abstract void onPayResult(int result, int detail, String message);

   /**
    * The fields are static and are overwritten by every construction. The pay URL is built from
    * the host.
    */
   public PayClient() {
      host = "wap.payhost.example";
      serverUrl = "http://10.0.0.172:80/payServer.do";
      // The rankServer setting replaces both the host and the gateway fallback.
      if (GameConfig.rankServer != null) {
         host = GameConfig.rankServer;
         serverUrl = new StringBuffer("http://").append(host).append("/payServer.do").toString();
      }
      payUrl = new StringBuffer("http://").append(host).append("/payServer.do").toString();
   }

   static String getPayUrl() {
      return payUrl;
   }

   static String getServerUrl() {
      return serverUrl;
   }

   static String getHost() {
      return host;
   }
}
