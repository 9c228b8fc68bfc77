package cn.elnorix.runtime.dynaform.work.ejb;

import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.data.DataPackage;
import cn.elnorix.runtime.common.service.RunTimeService;
import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.runtime.dynaform.document.ejb.WorkVO;

import java.util.Collection;
import java.util.Map;

/**
 * Lists a user's workflow items: pending, in progress and carbon-copied. The lists come either as
 * raw maps or as paged WorkVO packages.
 */
public interface WorkProcess extends RunTimeService<Document>{

  /**
   * 获得用户待办流程列表
   * 
   * @param includeSub
   *            是否包含子流程
   * @param workFlow
   *            id 指定要过滤的流程
   * @param workFlowType
   *            按照某种流程类型过滤所有流程
   * @param user
   *            用户对象
   * @return 待办流程列表
   * @throws Exception
   */
  public Collection<Map<String, Object>> getPendingFlowList(boolean includeSub, String workFlow, String workFlowType,
		  IUser user) throws Exception;

  /***
   * 待办流程
   * @param workflowid 指定流程
   * @param workflowType 流程类型
   * @param strWhere 查询条件
   * @param oderfield 排序字段
   * @param ordertype 排序类型
   * @param pageNo 当前页
   * @param lineSize 每页条数
   * @param user 用户
   * @return
   */
  public DataPackage<WorkVO> getPendingList(String workflowid, String workflowType,String docid,boolean showdrafix,String strWhere,
                                       String oderfield,String ordertype,int pageNo,int lineSize,IUser user) throws Exception;

  /**
   * 获得用户处理中流程列表
   * 
   * @param workFolw
   *            指定要过滤的流程
   * @param workFlowType
   *            任务类型
   * @param user
   *            用户对象
   * @return 处理中流程表
   * @throws Exception
   */
  public Collection<Map<String, Object>> getProcessedRunningFlowList(String workFolw, String workFlowType, IUser user) throws Exception;

  /***
   * 获取用户的流转信息
   * @param workFolw 指定流程
   * @param workFlowType 流程类型
   * @param user 用户
   * @param culimit 条目
   * @return 流程实例
   * @throws Exception
   */
  public Collection<Map<String, Object>> getCarboncopyRunningFlowList(String workFolw, String workFlowType, IUser user, boolean culimit) throws Exception;

  /***
   * 用户处理中的任务
   * @param workflowid 指定流程
   * @param workflowType 流程类型
   * @param docid 文档
   * @param userid 查询用户
   * @param strWhere 查询条件
   * @param oderfield 排序字段
   * @param ordertype 排序类型
   * @param pageNo 当前页
   * @param lineSize 尺寸
   * @param user 当前用户
   * @return
   */
  public DataPackage<WorkVO> getProcessedRunningList(String workflowid,String workflowType,String docid,String userid,String strWhere,boolean showdrafix,
                                                String oderfield,String ordertype,int pageNo,int lineSize,IUser user) throws Exception;

  /****
   * 根据操作者的标识操作流程记录、文档、处理记录。
   * @param workflowid 流程的id
   * @param workflowType 类型
   * @param docid 文档
   * @param userid 用户
   * @param strWhere 查询条件
   * @param isRead 是否已读
   * @param oderfield 排序
   * @param pageNo 当前页
   * @param lineSize 每页条数
   * @param user 用户
   * @return
   */
  public DataPackage<WorkVO> carboncopy(String workflowid,String workflowType,String docid,String userid,String strWhere,boolean isRead,boolean showdrafix,
                                     String oderfield,int pageNo,int lineSize,IUser user) throws Exception;
}
