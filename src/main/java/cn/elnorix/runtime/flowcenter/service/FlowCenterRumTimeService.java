/*
 * Declares the flow-center runtime operations that build one user's start menu and the pending,
 * processed and carbon-copy views within a domain. Each of the three task views comes in two
 * shapes. One is a navigation list of maps, each holding a count, a form name and a form id. The
 * other is a paged map with the keys currpage, pages, foots and records. Every method takes the
 * domain and the user, and every method may throw a checked Exception.
 */
package cn.elnorix.runtime.flowcenter.service;

import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.model.resource.StartMenuNode;

import java.util.List;
import java.util.Map;

/**
 * Paging arrives as currpage and lines, which are boxed Integer and so may be null. The documented
 * records mark navigation rows with processid '0', so a consumer must tell those rows apart from
 * real task rows.
 */
public interface FlowCenterRumTimeService {

	
	/**
	 * 将系统所有已经部署未被禁用的流程文件夹及其不被禁用的流程以导航形式返回
	 * */
	public List<StartMenuNode> getStartMenus(String domain,boolean showMost,boolean showRecent,
			boolean showCatalog,IUser user) throws Exception ;
	
	/**
	 * @description 按单据的+导航获取待办信息
	 * @return List<Map<String, Object>>,每个map存了{ 待办个数，单据名称，单据id }
	 * @throws Exception
	 */
	public List<Map<String,Object>> getPendingNavs(String domain,IUser iuser) throws Exception ;
	
	/**
	 * @description 按单据的+导航获取已办信息
	 * @return List<Map<String, Object>>,每个map存了{ 已办个数，单据名称，单据id }
	 * @throws Exception
	 */
	public List<Map<String,Object>> getProcessedNavs(String domain,IUser iuser) throws Exception ;
	
	
	/**
	 * @description 按单据的+导航获取抄送信息
	 * @return List<Map<String, Object>>,每个map存了{ 未读抄送个数，单据名称，单据id }
	 * @throws Exception
	 */
	public List<Map<String,Object>> getCarboncopyNavs(String domain,IUser iuser,boolean isall) throws Exception ;
		
	
	/**
	 * 待办事宜
	 * @return	{currpage:String,pages:String,foots:int,records:[{},{},...]}
	 * 正文的每行数据为{processid:String,instanceid:String,taskName:String,start:String,state:String}processid='0'时表示导航
	 * @throws Exception
	 */
	public Map<String,Object> getPendings(String domain,String keyword,String processids,String processtypeid,String searchinfo,Integer currpage,Integer lines,IUser iuser,boolean time)throws Exception ;

	/**
	 * 已办事宜
	 * @return	{currpage:String,pages:String,foots:int,records:[{},{},...},正文的每行数据为{processid:String,instanceid:String,taskName:String,start:String,state:String,proid:String}processid='0'时表示导航
	 * @throws Exception
	 */
	public Map<String,Object> getProcesseds(String domain,String keyword,String processids,String processtypeid,boolean time,String startdate,String enddate,Integer currpage,Integer lines,IUser iuser)throws Exception ;

	/**
	 * 抄送
	 * @return	{currpage:String,pages:String,foots:int,records:[{},{},...},正文的每行数据为{processid:String,instanceid:String,taskName:String,start:String,state:String,proid:String}processid='0'时表示导航
	 * @throws Exception
	 */
	public Map<String,Object> carboncopy(String domain,String keyword,String processids,String processtypeid,boolean readMark,boolean time,String date,Integer currpage,Integer lines,IUser iuser)throws Exception;
}
