package dortanix;

/**
 * Constants and names shared by DortaNix's runtime.
 */
public class JWConstants
{
	/**
	 * The reverse-domain bundle identifier (e.g. for macOS) of an app bundle: "com.dortanix." followed by
	 * the bundle name, with every character that an identifier can't hold replaced by '-'.
	 */
	public static String buildOsxDomainFromBundle(String bundleName)
	{
		StringBuffer sb = new StringBuffer("com.dortanix.");
		for (int i=0; i<bundleName.length(); i++)
			{
			char c = bundleName.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-') sb.append(c);
			else sb.append('-');
			}
		return sb.toString();
	}
}
