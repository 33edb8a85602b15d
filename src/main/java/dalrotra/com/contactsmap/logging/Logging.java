/*
 * Both w overloads funnel a message, with or without a throwable, into the single private print
 * method.
 */
package dalrotra.com.contactsmap.logging;

public class Logging {

	private static final boolean ENABLED = false;

	private static final String LOG_TAG = "1";

	public static void w(final String msg) {
		Logging.print(msg, null);
	}

	public static void w(final String msg, final Throwable thr) {
		Logging.print(msg, thr);
	}

	private static void print(final String msg, final Throwable th) {
	}
}
