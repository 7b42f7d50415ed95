// Stand-in for the payment servers: on 127.0.0.1, port 80 over http and 443 over https (stubs/keystore),
// it answers .../Ver with the version code it publishes and .../PaymentApp.apk with the APK's bytes.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PaymentServer
{
	public final List<String> asked = new CopyOnWriteArrayList<>();
	public volatile File apk;
	public volatile int version;
	private final HttpServer http, https;

	public PaymentServer(File apk, int version) throws Exception
	{
		this.apk = apk;
		this.version = version;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
		{
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https = secure;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (HttpServer server : new HttpServer[] { http, https })
		{
			server.createContext("/", this::answer);
			server.start();
		}
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		asked.add((exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host") + path);
		byte[] body = null;
		if (path.endsWith("/Ver"))
			body = String.valueOf(version).getBytes("UTF-8");
		else if (path.endsWith("/PaymentApp.apk") && apk.isFile())
			body = Files.readAllBytes(apk.toPath());
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		exchange.close();
	}

	public void stop()
	{
		http.stop(0);
		https.stop(0);
	}
}
