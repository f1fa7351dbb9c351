package dortanix.jwutils;

/**
 * Told of each URL that macOS opens this app with (see JWMacOS.setOSXEventListener).
 */
public interface JWOSXEventListener
{
	public void openURL(String url);
}
