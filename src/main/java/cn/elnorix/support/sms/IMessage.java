package cn.elnorix.support.sms;

/**
 * 短消息接口。接口中定义了一些短信发送、接受常用的常量
 * 
 */
public interface IMessage {
	/**
	 * 代表短信的extcode的最大值
	 */
	public final static int SUBCODE_MAX_VALUE = 1000;

}
