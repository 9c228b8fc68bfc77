package cn.elnorix.support.sms;

/**
 * 用户验证接口。
 * 
 */
public interface IValidator {
	/**
	 * 对用户信息进行身份验证
	 * 
	 * @return 返回true为身份验证通过，否则该用户无使用权限。
	 * @throws Exception
	 */
	public boolean validate() throws Exception;

	/**
	 * 返回域ID
	 */
	public String getDomainid();

	/**
	 * 返回应用ID
	 */
	public String getApplicationid();

}
