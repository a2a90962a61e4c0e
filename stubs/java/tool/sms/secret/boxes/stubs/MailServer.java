/*
 * Loads the PKCS12 key pair, whose path and password system properties can override, into a TLS
 * context for STARTTLS. It checks AUTH against the given account, accepts every recipient, and
 * stores each delivery as the next numbered .eml while holding the mailbox's lock.
 */
package tool.sms.secret.boxes.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.auth.UsernamePasswordValidator;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Stand-in for the PIN reminder's mail server: SMTP on this machine that requires STARTTLS, under
 * the localhost key pair that the build makes (target/localhost.p12), and AUTH with the account
 * of the app's settings, and keeps each mail that it accepts as MAILBOX/N.eml.
 * By hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=tool.sms.secret.boxes.stubs.MailServer (mailbox target/mailbox).
 */
public class MailServer {

	public static SMTPServer start(int port, final String user, final String password, final File mailbox)
			throws Exception {
		char[] storePassword = System.getProperty("smtp.keystore.password", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("smtp.keystore", "target/localhost.p12"));
		keys.load(in, storePassword);
		in.close();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, storePassword);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		mailbox.mkdirs();

		SMTPServer server = SMTPServer.port(port).bindAddress(InetAddress.getLoopbackAddress()).hostName("localhost")
				.enableTLS().requireTLS().startTlsSocketFactory(tls).requireAuth()
				.authenticationHandlerFactory(new EasyAuthenticationHandlerFactory(new UsernamePasswordValidator() {
					public void login(String name, String secret, MessageContext context) throws LoginFailedException {
						if (!user.equals(name) || !password.equals(secret))
							throw new LoginFailedException();
					}
				}))
				.simpleMessageListener(new SimpleMessageListener() {
					public boolean accept(String from, String recipient) {
						return true;
					}

					public void deliver(String from, String recipient, InputStream data) throws IOException {
						synchronized (mailbox) {
							Files.copy(data, new File(mailbox, (mailbox.list().length + 1) + ".eml").toPath());
						}
					}
				}).build();
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(Host.setting("smtp_port"));
		start(port, Host.setting("smtp_user"), Host.setting("smtp_password"), new File("target/mailbox"));
		System.out.println("Mail stand-in on localhost:" + port + ", mails kept in target/mailbox");
	}
}
