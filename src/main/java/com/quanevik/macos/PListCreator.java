/*
 * Builds the text of a launchd property list as XML for MacOSServiceManager. Keys are appended in
 * a fixed order, and every string value passes through escape. OnDemand, Disabled and RunAtLoad
 * always get the same values, while WorkingDirectory, LimitLoadToSessionType and
 * AbandonProcessGroup are written only when given.
 */
package com.quanevik.macos;

public class PListCreator {
    public static String getPList(
            String uniqueLabel, 
            String programName, 
            String[] arguments,
            boolean keepAlive,
            String workingDir,
            String[] limitToSessionType,
            boolean abandonProcessGroup
    ) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        buffer.append("<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\" >\n");
        buffer.append("<plist version=\"1.0\">\n");
        buffer.append("<dict>\n");
        buffer.append("\t<key>Label</key>\n");
        
        buffer.append("\t<string>" + escape(uniqueLabel) + "</string>\n");
        buffer.append("\t<key>ProgramArguments</key>\n");
        buffer.append("\t<array>\n");
        // ProgramArguments lists programName first when it is non-null, then each argument in
        // order; with both null the array is empty.
        if (programName != null) {
            buffer.append("\t\t<string>" + escape(programName) + "</string>\n");
        }
        if (arguments != null) {
            for (int i = 0; i < arguments.length; i++) {
                buffer.append("\t\t<string>" + escape(arguments[i]) + "</string>\n");
            }
        }
        buffer.append("\t</array>\n");
        buffer.append("\t<key>OnDemand</key>\n");
        buffer.append("\t<true/>\n");
        buffer.append("\t<key>Disabled</key>\n");
        buffer.append("\t<false/>\n");
        buffer.append("\t<key>KeepAlive</key>\n");
        if (keepAlive) {
            buffer.append("\t<true/>\n");
        } else {
            buffer.append("\t<false/>\n");
        }
        
        if (workingDir!=null) {
            buffer.append("\t<key>WorkingDirectory</key>\n");
            buffer.append("\t<string>" + escape(workingDir) + "</string>\n");
        }
        
        // A null array leaves the key out, while an empty array writes the key with an empty
        // array.
        if  (limitToSessionType != null) {
            buffer.append("\t<key>LimitLoadToSessionType</key>\n");
            buffer.append("\t<array>\n");
            for (int i = 0; i < limitToSessionType.length; i++) {
                buffer.append("\t\t<string>" + escape(limitToSessionType[i]) + "</string>\n");
            }
            buffer.append("\t</array>\n");
        }
        
        buffer.append("\t<key>RunAtLoad</key>\n");
        buffer.append("\t<true/>\n");
        
        // When false, no key is written at all rather than <false/>.
        if (abandonProcessGroup) {
            buffer.append("\t<key>AbandonProcessGroup</key>\n");
            buffer.append("\t<true/>\n");
        }
        
        buffer.append("</dict>\n");
        buffer.append("</plist>\n");
        return buffer.toString();
    }

    /**
     * Escapes the characters that XML reads as markup in a string value.
     */
    private static String escape(String s) {
        // The & is replaced first so the entities added by the later replacements are not escaped
        // again: "a<b&c" becomes "a&lt;b&amp;c". String.valueOf turns null into the text "null".
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
