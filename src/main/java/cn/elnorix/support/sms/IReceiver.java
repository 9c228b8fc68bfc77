package cn.elnorix.support.sms;

/**
 * 短信接收接口
 * 
 */
public interface IReceiver extends IMessage {

	/**
	 * 接收消息的方法
	 * 
	 * @return 返回String 格式为 <peer>,<mobile>,<content>,<receivetime>
	 */
	public String receiveMessage() throws Exception;

}
