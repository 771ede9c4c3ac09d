public class Ip {
	////IpGet patches this value in place in the compiled class
	public static String IP = "?xxx.xxx.xxx.xxx";
}
