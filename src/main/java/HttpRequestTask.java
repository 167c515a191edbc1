/*
 * Sends a prepared POST payload on a background thread and reports the outcome through a status
 * callback on client. send starts run only when payload is set. run first posts to the pay URL
 * directly and, if that throws, retries once against the server URL with an X-Online-Host header
 * naming the host. A 200 reply is read as a request id, a result byte and a UTF message, while
 * network, permission and other errors become status codes 2, 1 and 3. opCode, client and payload
 * must be set before send, since run reads them on the new thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class HttpRequestTask implements Runnable {

    private HttpConnection connection;

    public int opCode;

    public PayClient client;

    byte[] payload;

    private PayClient owner;

    public HttpRequestTask(PayClient _owner) {
        owner = _owner;
    }

    private HttpConnection openConnection(boolean useAltHost, String payUrl, String serverUrl, String host)
            throws IOException {
        // Mode 3 is Connector.READ_WRITE, needed to write the body and then read the reply; the
        // final true asks for timeout exceptions.
        connection = (HttpConnection) Connector.open(useAltHost ? (serverUrl) : (payUrl),
                3,
                true);

        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Pragma",
                "no-cache");
        connection.setRequestProperty("User-Agent",
                "Profile/MIDP-2.0 Configuration/CLDC-1.0");
        connection.setRequestProperty("Content-Language",
                "zh-cn");
        connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
        connection.setRequestProperty("Accept",
                "text/plain");
        // Only the fallback attempt adds this header, which names the target host to the gateway
        // at serverUrl.
        if (useAltHost) {
            connection.setRequestProperty("X-Online-Host",
                    host);
        }
        return connection;
    }

    public final void run() {
        try {
            // The half-second pause runs on the worker thread, so send returns at once.
            Thread.sleep(500L);
            boolean openedPrimary = true;
            try {
                connection = openConnection(false, PayClient.getPayUrl(), PayClient.getServerUrl(), PayClient.getHost());
                OutputStream os = connection.openOutputStream();
                os.write(payload);
                os.close();
            } catch (Exception e) {
                openedPrimary = false;
            }
            if (!openedPrimary) {
                // direct request failed; retry through the gateway with an X-Online-Host header
                try {
                    connection = openConnection(true, PayClient.getPayUrl(), PayClient.getServerUrl(), PayClient.getHost());
                    OutputStream os = connection.openOutputStream();
                    os.write(payload);
                    os.close();
                } catch (Exception ee) {
                    // Both attempts failed, so the callback gets status 2 with this task's opCode
                    // and run ends; the finally block still closes the last connection.
                    client.onPayResult(opCode, 2, "联网失败");
                    return;
                }
            }
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpConnection.HTTP_OK) {
                InputStream responseStream = connection.openInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int n = 0;
                byte[] buffer = new byte[256];
                while ((n = responseStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, n);
                }
                byte[] responseBytes = bos.toByteArray();
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(responseBytes));
                short reqId = dis.readShort();
                int rc = dis.readByte();
                String msg = dis.readUTF();
                responseStream.close();
                // The reply's own request id is reported rather than opCode; a result byte of 1
                // maps to status 0 and any other value to 3, so bytes 00 07 01 followed by a UTF
                // string report request 7 with status 0.
                client.onPayResult(reqId, rc == 1 ? 0 : 3, msg);
            } else {
                client.onPayResult(opCode, 2, "联网失败 responseCode=" + responseCode);
            }
        } catch (IOException e) {
            e.printStackTrace();
            client.onPayResult(opCode, 2, "联网IO异常");
        } catch (SecurityException e) {
            e.printStackTrace();
            client.onPayResult(opCode, 1, "用户拒绝联网");
        } catch (Exception e) {
            e.printStackTrace();
            client.onPayResult(opCode, 3, "其他异常");
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void send() {
        // With no payload no thread starts and no callback is ever made.
        if (payload != null) {
            new Thread(this).start();
        }
    }
}
