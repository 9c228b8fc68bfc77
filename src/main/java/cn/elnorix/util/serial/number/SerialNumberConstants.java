/*
 * Constants for "bapx" serial numbers: a six-digit number length and two business type codes.
 */
package cn.elnorix.util.serial.number;

public class SerialNumberConstants {

	public static class Bapx {
		/**
		 * 流水号的编号长度
		 */
		public static final int BAPX_LENTH =6;
		
		/**
		 * 业务类型
		 */
		public static final String BAPX_YWLX = "bapx";
		
		public static final String BAPX_YWLX_JYZ = "bapxjyz";
		
		
	}
		
}
