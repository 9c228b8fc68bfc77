package cn.elnorix.support.sms;

/**
 * 短信发送接口
 * 
 */
public interface ISender extends IMessage {

	/**
	 * Overload that sends to one mobile without choosing a subcode port. Each implementation
	 * decides what the returned int means.
	 */
	public int sendMessage(String mobile, String content) throws Exception;

	/**
	 * 
	 * @param mobile
	 *            接收短消息的手机
	 * @param content
	 *            短信内容,当超出支持的最大长度时自行分包
	 * @param subcode
	 *            0~9999 分机号码。其中4位优先端口号为0001-0010为联通端口号；0011-0020为移动端口号；0020其它端口号。具体规范（参考工信部发布的相关文件）
	 */
	public int sendMessage(String mobile, String content, String subcode)
			throws Exception;

	/**
	 * 批量发送消息
	 * 
	 * @param mobileList
	 *            接收者手机列表
	 * @param smscontent
	 *            短信内容,当超出支持的最大长度时自行分包
	 */
	public int battchSendMessage(String[] mobileList, String smscontent)
			throws Exception;

	/**
	 * 批量发送消息
	 * 
	 * @param mobileList
	 *            接收号码列表
	 * @param smsContent
	 *            短信内容,当超出支持的最大长度时自行分包
	 * @param subcode
	 *            0~9999 分机号码。其中4位优先端口号为0001-0010为联通端口号；0011-0020为移动端口号；0020其它端口号。具体规范（参考工信部发布的相关文件）
	 */
	public int battchSendMessage(String[] mobileList, String smsContent,
			String subcode) throws Exception;

}
