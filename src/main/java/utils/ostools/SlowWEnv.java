package utils.ostools;

public class SlowWEnv {

	public static String getEnv(String name) {
	
			// refuse names that cmd.exe would treat as command syntax
			if(name != null) {
				for(char c : "&|<>^\"%\r\n".toCharArray()) {
					if(name.indexOf(c) >= 0) return "";
				}
			}
			String cmd = "cmd.exe /c echo %"+name+"%";			
			String value=RunCommandGetOutput.runCommandGetOutput(cmd)[0].trim();
			// cmd.exe echoes an unset variable's %name% unexpanded
			if(value.equals("%"+name+"%")) return null;
			return value;
	
			
	}

    
    
    public static void main(String args[]) throws Exception { 
    	
    	System.out.println(getEnv("WINDIR"));
    	System.out.println(getEnv(args[0]));

    }
}
