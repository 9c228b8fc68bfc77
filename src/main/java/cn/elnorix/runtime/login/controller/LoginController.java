/*
 * Handles sign-in for the web front end: it redirects to the static login pages, supplies page
 * texts and branding settings, issues and checks an image captcha kept in the HTTP session,
 * verifies password logins and DingTalk authorization codes, and supports proxy logins, logout and
 * an SMS send. Successful logins end by putting a token from Security.getToken into an accessToken
 * cookie (debugToken for the debug login) and replying with a returnUrl for the browser to follow.
 * Most endpoints answer through result, which wraps resultCode, msg and up to three named values
 * in a fastjson object. The captcha code lives only in the session attribute named by
 * CheckCode_Session, so getCheckCodeImg must run before a login that needs a code, and each call
 * replaces the previous code. A second group of methods flattens the menu trees of all
 * applications and creates or updates one role per application with menu permissions, then reloads
 * the permission cache.
 */
package cn.elnorix.runtime.login.controller;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.authtime.domain.dao.DomainDAO;
import cn.elnorix.authtime.domain.model.DomainVO;
import cn.elnorix.authtime.domain.service.DomainProcess;
import cn.elnorix.authtime.user.model.BaseUser;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.authtime.user.service.UserProcess;
import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.Environment;
import cn.elnorix.common.model.application.Application;
import cn.elnorix.common.model.permission.Permission;
import cn.elnorix.common.model.resource.ResourceVO;
import cn.elnorix.common.model.role.Role;
import cn.elnorix.common.util.Base64Util;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.common.util.Security;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.conf.LoginConfig;
import cn.elnorix.designtime.application.service.ApplicationDesignTimeService;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.designtime.permission.PermissionUtil;
import cn.elnorix.designtime.resource.service.ResourceDesignTimeService;
import cn.elnorix.designtime.role.service.RoleDesignTimeService;
import cn.elnorix.runtime.common.dao.DAOFactory;
import cn.elnorix.runtime.logger.service.LogHelper;
import cn.elnorix.support.dingding.service.DdApiService;
import cn.elnorix.support.sms.GatewaySender;
import cn.elnorix.util.http.CookieUtil;
import cn.elnorix.util.property.MultiLanguageProperty;
import cn.elnorix.util.sequence.Sequence;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.synefen.runtime.apis.controllers.ControllerAbstract;
import com.synefen.saas.core.utils.encrypt.PasswordUtils;
import com.synefen.saas.domains.dtos.AjaxResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags="登录模块")
public class LoginController extends ControllerAbstract {
    /**
     * Spring injects a proxy here that resolves to the request of the current thread, so this
     * singleton controller can reach each caller's session; getCheckCodeImg, login and logout
     * depend on it.
     */
    @Autowired
    private HttpServletRequest request;
    /**
     * All cookies and headers in this controller are written through this field, even in handlers
     * that also receive their own response parameter.
     */
    @Autowired
    private HttpServletResponse response;

    @GetMapping("/")
    @ApiOperation(value = "访问主页面", notes = "访问主页面" )
    public void doIndexPage() throws Exception {
        // If useSkin is not configured, string concatenation puts the text "null" into the skin
        // parameter.
        String skin= PropertyUtil.get("useSkin");
        String url="signon/dispatcher.html?skin="+skin;
        response.sendRedirect(url);
    }
    @GetMapping("/api/login")
    @ApiOperation(value = "访问登录页面", notes = "访问登录页面" )
    public void doLoginPage() throws Exception {
        // The redirect target has no leading slash, so the browser resolves it against the
        // directory of the request path.
        String url="signon/login.html";
        response.sendRedirect(url);
    }

    @ResponseBody
    @PostMapping(path = "/api/runtime/login/getMultiLangWordList")
    @ApiOperation(value = "获取登陆页面所需的多语言字段", notes = "获取登陆页面所需的多语言字段")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "jsonObj",value = "请求包体",required = true,paramType = "body",dataType ="string")
    })
    public JSON getMultiLangWordList(@RequestBody JSONObject jsonObj, HttpServletRequest request) {
        // The language code drives both the text lookup and the USERLANGUAGE cookie, so the page
        // keeps the chosen language on later requests.
        String language = jsonObj.getString("language");
        try {
            Map MultiLangWordMap = getLoginMultiLangWordList(language);
            Cookie cookie = new Cookie("USERLANGUAGE", language);
            cookie.setPath("/");
            // 2 * 60 * 60 = 7200 seconds, the same two-hour lifetime the password login gives the
            // accessToken cookie.
            cookie.setMaxAge(2 * 60 * 60);
            response.addCookie(cookie);
            return result("1", "成功", "multiLangWordList", MultiLangWordMap,null,null);
        } catch (Exception e) {
            // Any failure in the lookup or in setting the cookie gives resultCode "0" with no
            // multiLangWordList entry, since result skips only a pair whose name and value are
            // both null and here the name is set.
            return result("0", "失败", "multiLangWordList",null,null,null);
        }
    }

    /**
     * Looks up fifteen login-page texts for one language, each defaulting to "" when the key is
     * missing, and returns them under camelCase keys the page reads; both the POST and the debug
     * GET endpoint use it.
     */
    private Map getLoginMultiLangWordList(String language) throws Exception {
        Map MultiLangWordMap = new HashMap();
        String domains = MultiLanguageProperty.getProperty(language, "Domains", "");
        String pageLoginAccount = MultiLanguageProperty.getProperty(language, "page.login.account", "");
        String pageLoginPassword = MultiLanguageProperty.getProperty(language, "page.login.password", "");
        String pageLoginRememberLabel = MultiLanguageProperty.getProperty(language, "page.login.remember.label", "");
        // The Debug text is looked up but its value is dropped and never put into the map.
        MultiLanguageProperty.getProperty(language, "Debug", "");
        String login = MultiLanguageProperty.getProperty(language, "Login", "");
        String frontPageLoginCopyRight = MultiLanguageProperty.getProperty(language, "front.page.login.copyright", "");
        String smsCode = MultiLanguageProperty.getProperty(language,"page.function.info.sms.code","");
        String userNoExist = MultiLanguageProperty.getProperty(language,"core.user.notexist","");
        String imgCode = MultiLanguageProperty.getProperty(language,"page.login.img.code","");
        String scanCode = MultiLanguageProperty.getProperty(language,"page.login.scan.code","");
        String appScan = MultiLanguageProperty.getProperty(language,"page.login.app.scan","");
        String wechatLogin = MultiLanguageProperty.getProperty(language,"page.login.wechat","");
        String wechatScan = MultiLanguageProperty.getProperty(language,"page.login.wechat.scan","");
        String dingdingLogin = MultiLanguageProperty.getProperty(language,"page.login.dingding","");
        String dingdingScan = MultiLanguageProperty.getProperty(language,"page.login.dingding.scan","");

        MultiLangWordMap.put("domains", domains);
        MultiLangWordMap.put("pageLoginAccount", pageLoginAccount);
        MultiLangWordMap.put("pageLoginPassword", pageLoginPassword);
        MultiLangWordMap.put("pageLoginRememberLabel", pageLoginRememberLabel);
        MultiLangWordMap.put("login", login);
        MultiLangWordMap.put("frontPageLoginCopyright", frontPageLoginCopyRight);
        MultiLangWordMap.put("smsCode", smsCode);
        MultiLangWordMap.put("userNoExist", userNoExist);
        MultiLangWordMap.put("imgCode", imgCode);
        MultiLangWordMap.put("scanCode", scanCode);
        MultiLangWordMap.put("appScan", appScan);
        MultiLangWordMap.put("wechatLogin", wechatLogin);
        MultiLangWordMap.put("wechatScan", wechatScan);
        MultiLangWordMap.put("dingdingLogin", dingdingLogin);
        MultiLangWordMap.put("dingdingScan", dingdingScan);

        return MultiLangWordMap;
    }

    @ResponseBody
    @PostMapping(path = "/api/runtime/login/changeCheckcodeImg")
    @ApiOperation(value = "改变验证码", notes = "改变验证码")
    public JSON changeCheckcodeImg() throws Exception {
        // Each call stores a fresh code in the session, so the previous image stops being
        // accepted; the data URI is labelled jpg because getCheckCodeImg encodes with the JPG
        // writer.
        String png_base64 = getCheckCodeImg();
        return result("1", "改变成功", "checkcode", "data:image/jpg;base64,"+png_base64 ,null,null);
    }

    @ResponseBody
    @PostMapping(path = "/api/runtime/login/getDomainList")
    @ApiOperation(value = "获取企业域列表", notes = "获取企业域列表")
    public JSON getDomainList() throws Exception {
        try {
            // getAuthConfig throws IllegalStateException when the properties URL cannot be built;
            // the catch below turns that into resultCode "0".
            Map<String, Object> hashMap = getAuthConfig();
            // This value replaces the loginBackground that getAuthConfig already read from
            // sso.properties, because the put below runs later on the same key.
            String path =PropertyUtil.getByPropName("sso", "login.background");

            ArrayList arr = new ArrayList<String>();
            // domainList here always holds a single fixed entry; queried domain names come only
            // from /api/debuglogin/getDomainList.
            arr.add("xxxxxx1");
            hashMap.put("domainList", arr);
            hashMap.put("loginBackground", path);
            return result("1", "成功", "result",hashMap,null,null);
        } catch (Exception e) {
            return result("0", "失败", "result",null,null,null);
        }
    }

    /**
     * Builds the branding and registration settings for the login page from LoginConfig and from
     * sso.properties in the directory returned by PropertyUtil.getPath(); each of the nine keys is
     * present even when its source is missing.
     */
    private Map<String, Object> getAuthConfig() {
        Map<String, Object> configMap = new HashMap<String, Object>();
        String freeTemplate = LoginConfig.getHomeTemplateBoradType();
        // A blank template type is normalised to "" so the page receives a string instead of null.
        if (StringUtil.isBlank(freeTemplate)) {
            freeTemplate = "";
        }
        configMap.put("homeTemplateBoradType", freeTemplate);
        // 读取 sso.properties 配置文件
        Properties props = new Properties();
        InputStream stream = null;
        String realpath = PropertyUtil.getPath();
        URL propsUrl = null;
        try {
            // A file URL is built from the configuration directory, so sso.properties is read from
            // the file system, not the classpath.
            propsUrl = new URL("file", null, realpath + "/sso.properties");
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        // propsUrl stays null only when URL construction failed above, so this turns that printed
        // error into an exception for the caller.
        if(propsUrl == null) throw new IllegalStateException("sso.properties missing");

        try {
            // 获得配置文件的输入流对象
            stream = propsUrl.openStream();
            // Reading through a UTF-8 reader matters because Properties.load on a raw stream
            // assumes ISO-8859-1, which would garble non-Latin titles.
            props.load(new InputStreamReader(stream, "UTF-8"));
        } catch (IOException e) {
            // A read failure is only printed; props then stays empty and every setting below maps
            // to null.
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                stream = null;
            }
        }
        // Values are passed on as the raw property strings, so flags such as login.isRegister
        // reach the page as text, not booleans.
        configMap.put("loginBackground", props.getProperty("login.background"));
        configMap.put("loginLogo", props.getProperty("login.logo"));
        configMap.put("loginTitle", props.getProperty("login.title"));
        configMap.put("isRegister", props.getProperty("login.isRegister"));
        configMap.put("registerTitle", props.getProperty("register.title"));
        configMap.put("registerUrl", props.getProperty("register.url"));
        configMap.put("isSupervise", props.getProperty("site.supervise"));
        configMap.put("areaCode", props.getProperty("areaCode"));

        return configMap;
    }

    @ResponseBody
    @PostMapping(value = "/api/runtime/login/loginWithCiphertext2")
    @ApiOperation(value = "登录", notes = "登录")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "jsonObj",value = "请求包体",required = true,paramType = "body",dataType ="string")
    })
    public JSON login(@RequestBody JSONObject jsonObj) throws Exception {
        // Checks run in a fixed order: domain name present, domain found and enabled, user found,
        // captcha when required, lock flag, password age, then password; the first failing check
        // decides the reply.
        String domainName = jsonObj.getString("domainName");
        String username = jsonObj.getString("username");
        String password = jsonObj.getString("password");
        // remember, language and debug are read from the body but their values are not used.
        jsonObj.getString("remember");
        String checkcode = jsonObj.getString("checkcode");//验证码相关
        jsonObj.getString("language");
        jsonObj.getString("debug");

        // Only a missing domainName is rejected here; an empty string goes on to the lookup and
        // ends in the domain-not-found reply.
        if (domainName == null) {
            return result("0", "{*[cn.elnorix.core.domain.label.name.illegal]*}", "returnUrl","","checkcodeImg","");
        }

        DomainDAO domainDAO = (DomainDAO) DAOFactory.getDefaultDAO(DomainVO.class.getName());

        DomainVO domain = domainDAO.getDomainByName(domainName);
        // A domain with status 0 is treated like a missing one and falls through to the
        // core.domain.notexist reply at the end.
        if (domain != null && domain.getStatus() != 0 ) {
            /**
             * 验证码
             */
            Integer count = 0;
            UserProcess up = AuthTimeServiceManager.userRuntimeService();
            UserVO user = up.getUserByLoginnoAndDoaminName(username, domainName);
            if (user == null) {
                return result("0", "{*[core.user.notexist]*}", "returnUrl","","checkcodeImg","");
            } else {
                // count is the user's stored password failure count; it decides whether a code is
                // required and is the base for the increment on failure.
                count = user.getPwdErrorTimes();
                String png_base64="";
                // With 3 or more failures the session code must match checkcode ignoring case; a
                // missing or wrong code returns a new image at once, without touching the failure
                // count.
                if (count > 2) {

                    String code = (String) request.getSession().getAttribute(CheckCode_Session);
                    if (code == null || !code.equalsIgnoreCase(checkcode)) {
                        //change the checkcode image
                        png_base64 = "data:image/jpg;base64,"+getCheckCodeImg();
                        return result("0",
                                "输入字符错误，请重新输入图片中出现的4个字符",
                                "returnUrl", "", "checkcodeImg",png_base64);
                    }
                }

                // From 2 failures a new image is generated for the reply, so the page can show a
                // captcha before it is enforced; for example at count 2 a failed attempt raises
                // the count to 3 and the next try must send this code. This runs after the check
                // above, because generating overwrites the session code.
                if (count >= 2) {

                    png_base64 = "data:image/jpg;base64,"+ getCheckCodeImg();//验证码相关
                }
                // Here a lockFlag of 0 is the locked state; the reply carries any new captcha
                // image so the page stays consistent.
                if (user != null && user.getLockFlag() == 0) { //判断账号是否被锁定
                    return result("0", "该账号已锁定", "returnUrl","","checkcodeImg",png_base64);
                }
                if (user != null) {
                    // Password expiry is applied only when ao.login.notice.author is "0" and a
                    // maximum age is configured.
                    String author = PropertyUtil.get("ao.login.notice.author");
                    if ("0".equals(author)) {
                        String maxAge = PropertyUtil.get("ao.login.password.maxage");
                        if (maxAge != null) {
                            // The day count is converted to milliseconds; 24L makes the product a
                            // long so it cannot overflow int, e.g. 90 days gives 90 * 86,400,000 =
                            // 7,776,000,000 ms. A non-numeric setting throws NumberFormatException
                            // out of the method.
                            long overdueTime = Integer.valueOf(maxAge) * 24L * 60 * 60 * 1000;//密码有效期（毫秒）
                            //最后一次修改的时间
                            long oldTime = user.getLastModifyTime().getTime();
                            //现在时间
                            long nowTime = new Date().getTime();
                            if ((nowTime - oldTime) > overdueTime) {
                                return result("0", "密码已过期", "returnUrl", "", "checkcodeImg",png_base64);
                            }
                        }
                    }
                }


                // The client sends the password Base64-encoded with its last two characters moved
                // to the front; this moves them back and decodes, e.g. "abcdef" becomes "efabcd"
                // before decoding. Values of two characters or fewer are used as sent.
                if (password!=null && password.length() > 2) {
                    String lp = password.substring(0, password.length()-2);
                    String rp = password.substring(password.length()-2, password.length());
                    password = Security.decodeBASE64(rp + lp);
                }

                String token = null;
                try {
                    // up.login runs first, so an exception from it and the hash mismatch below
                    // both land in the catch and count as a failed attempt.
                    up.login(user.getLoginno(), password, user.getDomain().getName(), count);
                    String encodedPassword = user.getLoginpwd();
                    // The decoded plain password is checked against the stored encoded password
                    // with PasswordUtils.
                    if (!PasswordUtils.isMatched(encodedPassword, password)) {
                        throw new Exception("登陆错误!");
                    }
                    token = Security.getToken(user.getId());
                    Cookie cookie = new Cookie("accessToken", token);
                    // isFromLogin gets no max age, so it lasts only for the browser session, while
                    // accessToken expires after 7200 seconds.
                    Cookie isFromLogin = new Cookie("isFromLogin", "1");
                    cookie.setPath("/");
                    cookie.setMaxAge(2 * 60 * 60);
                    isFromLogin.setPath("/");
                    response.addCookie(cookie);
                    response.addCookie(isFromLogin);
                    //如果是代理用户
                    if(isAgent(user)){
                        return result("1", "代理登陆页面", "returnUrl", "../login/agent.html?id=" + user.getId(), "accessToken", token);
                    }
                } catch (Exception e) {
                    // Every failure in the try raises the stored count by one for the username as
                    // sent, and the exception message becomes msg, e.g. "登陆错误!" for a wrong
                    // password.
                    up.updateUserPwdErrorTimes(username, count + 1);//失败次数加1
                    return result("0", e.getMessage(), "returnUrl","","checkcodeImg",png_base64);
                }
                // The session-bound WebUser is created before logging, since LogHelper receives it
                // to record who logged in.
                WebUser webUser = new WebUser(user);
                WebUser.setWebUser(webUser, request);
                LogHelper.saveLogByDyAction("登录","登录",webUser,request);

                 try {
                    DomainProcess process = AuthTimeServiceManager.domainRuntimeService();
                    // The domain update runs after a successful login, and its failures are
                    // ignored so they never turn a valid login into an error.
                    process.doUpdate(domain);
                } catch (Exception e) {

                }

                String skin = PropertyUtil.getByPropName("skin", "homePage");
                // The three-pair result is used so the reply carries returnUrl, an empty
                // checkcodeImg and the token together.
                return result("1", "登陆成功", "returnUrl", "../signon/dispatcher.html?skin="+skin, "checkcodeImg","","accessToken",token);
            }
        }

        return result("0", "{*[core.domain.notexist]*}", "returnUrl", "", "checkcodeImg","");
    }

    /**
     * 钉钉免登授权登陆
     */
    @ResponseBody
    @GetMapping(path = "/api/runtime/dingding/authlogin")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "code", value = "钉钉免登授权码", required = true, paramType = "query", dataType = "string"),
            @ApiImplicitParam(name = "domainId", value = "企业域id", required = true, paramType = "query", dataType = "string"),
            @ApiImplicitParam(name = "appId", value = "软件id", required = false, paramType = "query", dataType = "string"),
            @ApiImplicitParam(name = "formId", value = "表单id", required = false, paramType = "query", dataType = "string"),
            @ApiImplicitParam(name = "isPc", value = "是否来自pc", required = false, paramType = "query", dataType = "boolean")
    })
    public JSON dingdingAuthLogin(@RequestParam String code, @RequestParam String domainId, @RequestParam(required = false) String appId, @RequestParam(required = false) String formId, @RequestParam(required = false) String docId, @RequestParam(required=false,defaultValue="false") boolean isPc) throws Exception {
        //1.调用钉钉接口，获取用户信息
        String userId = DdApiService.getUserInfo(code,domainId);

        //2.根据钉钉用户id查找系统用户
        DomainProcess process = AuthTimeServiceManager.domainRuntimeService();
        // The DingTalk call turns the one-time code into a DingTalk user id; the system user is
        // looked up first by that id as a user id, then by the DingTalk id within the domain's
        // name.
        DomainVO domain = process.doView(domainId);
        UserProcess up = AuthTimeServiceManager.userRuntimeService();
        UserVO user = up.doView(userId);
        if(user==null) user = up.getUserByDdUserIdAndDoaminName(userId, domain.getName());

        String token = null;

        //3.构建登录信息，跳转
        if (user != null) {
            // This cookie has no max age, so unlike the password login it lasts only for the
            // browser session.
            token = Security.getToken(user.getId());
            Cookie cookie = new Cookie("accessToken",token);
            cookie.setPath("/");
            response.addCookie(cookie);
            String url ;

            // formId and docId must both be non-blank and not the text "null", which a caller can
            // send for an unset value; only then is the approval form opened.
            if(!StringUtil.isBlank(formId) && !formId.equals("null") && !StringUtil.isBlank(docId) && !docId.equals("null")){
                //若有formId则是打开审批事件
                if(isPc) {
                    // The PC form link also carries the token in its query string, in addition to
                    // the cookie.
                    url="portal/good/html/form.html?appId="+appId+"&docid="+docId+"&formId="+formId+"&opentarget=detail&accessToken="+token;
                }else{
                    url = "mobile/index.html#/open?linkType=00&actionContent="+formId+"&docId="+docId;
                }
            }else{
                //若无formId则是打开非审批应用
                if("pm".equals(appId)) {
                    url = "/pms/pm/wap/index.jsp?application=pm";
                }else if("qmdt".equals(appId)){
                    url = "/qms/qm/wap/pendlist.jsp?application=qm";
                }else if("qmcenter".equals(appId)){
                    url = "/qms/qm/wap/center.jsp?application=qm";
                }else if("amsignin".equals(appId)){
                    url = "/attendance/sign.jsp?application=am&action=signin";
                }else if("amsignout".equals(appId)){
                    url = "/attendance/sign.jsp?application=am&action=signout";
                }else if("am".equals(appId)){
                    url = "/attendance/record.jsp?application=am";
                }else if("cmfavoritecontacts".equals(appId)){
                    url = "contacts/index.html?application=cm&action=favoriteContacts";
                }else if("cm".equals(appId)){
                    url = "contacts/index.html?application=cm";
                }else if("km".equals(appId)) {
                    url = "/kms/kmswap/asset/index.html";
                }else if(isPc){
                    url = "portal/good/index.html";
                }else{
                    url = "mobile/index.html";
                }
            }
            // The token is not in this reply; the client gets it only from the accessToken cookie.
            return result("1", "登陆成功" ,"returnUrl",url,null,null);
        }
        // No matching system user means no cookie is set and resultCode is "0".
        return result("0","用户不存在,请联系管理员同步",null,null,null,null);
    }

    /**
     * Returns true when at least one user currently names this user as proxy; the list from
     * get_proxyUsers is already window-filtered, and each entry is checked again for the time
     * window and for the proxy user id, returning on the first match and false for an empty list.
     */
    public boolean isAgent(BaseUser user) throws Exception {
        Iterator<UserVO> iterator = get_proxyUsers(user).iterator();
        while (iterator.hasNext()) {
            UserVO userVO = iterator.next();
            if(userVO.getStartProxyTime()!=null&&userVO.getEndProxyTime()!=null){
                Date now = new Date();
                if(now.after(userVO.getStartProxyTime())&&now.before(userVO.getEndProxyTime())&&user.getId().equals(userVO.getProxyUser().getId())){
                    return true;
                }
            }else{
                if(user.getId().equals(userVO.getProxyUser().getId())){
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Collects the users whose proxy is the given user; an entry with both start and end times
     * counts only strictly between them, and an entry missing either time always counts.
     */
    public Collection<UserVO> get_proxyUsers(BaseUser baseUser) throws Exception {
        Collection<UserVO> proxUser  = new ArrayList<UserVO>();
        UserProcess process  = AuthTimeServiceManager.userRuntimeService();
        Collection<UserVO> cols = process.queryByProxyUserId(baseUser.getId());
        if (cols != null && cols.size() > 0) {
            Iterator<UserVO> iterator = cols.iterator();
            while (iterator.hasNext()) {
                UserVO user = iterator.next();
                if(user.getStartProxyTime()!=null&&user.getEndProxyTime()!=null){
                    Date now = new Date();
                    if(now.after(user.getStartProxyTime())&&now.before(user.getEndProxyTime())){
                        proxUser.add(user);
                    }
                }else{
                    proxUser.add(user);
                }

            }
        }
        return proxUser;
    }



    @ResponseBody
    @GetMapping(path = "/api/runtime/login/getProxyUsers/{userid}")
    @ApiOperation(value = "获取可代理登录用户", notes = "获取可代理登录用户")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "userid",value = "用户id",required = true,paramType = "path",dataType ="string")
    })
    public  JSON doGetProxyUsers(@PathVariable String userid) throws Exception {
        List<UserVO> proxyUsers = getProxyUsers(userid);
        List<JSONObject> list = new ArrayList();
        for (UserVO user : proxyUsers) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id",user.getId());
            jsonObject.put("name",user.getLoginno());
            jsonObject.put("avatar",user.getAvatar());
            list.add(jsonObject);
        }
        return result("0","","returnUrl","","proxyUsers",list);
    }

    /**
     * Applies the same time-window filter as get_proxyUsers but takes a plain user id and returns
     * a List; doLoginProxy checks its results.
     */
    public List<UserVO> getProxyUsers(String userid) throws Exception {
        List<UserVO> users = new ArrayList<>();
        UserProcess process = AuthTimeServiceManager.userRuntimeService();
        Collection<UserVO> cols = process.queryByProxyUserId(userid);
        if (cols != null && cols.size() > 0) {
            Iterator<UserVO> iterator = cols.iterator();
            while (iterator.hasNext()) {
                UserVO user = iterator.next();
                if(user.getStartProxyTime()!=null&&user.getEndProxyTime()!=null){
                    Date now = new Date();
                    if(now.after(user.getStartProxyTime())&&now.before(user.getEndProxyTime())){
                        users.add(user);
                    }
                }else{
                    users.add(user);
                }

            }
        }
        return users;
    }

    @ResponseBody
    @GetMapping(path = "/api/runtime/login/loginProxy/{userid}")
    @ApiOperation(value = "代理登录", notes = "代理登录")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "userid",value = "用户id",required = true,paramType = "path",dataType ="string")
    })
    public JSON doLoginProxy(@PathVariable String userid) {
        try {
            // 只有登录用户正代理的用户可登录
            WebUser agent = AuthTimeServiceManager.getWebUser(request);
            // The current web user must exist and the target id must be among the users that user
            // may act for right now; otherwise the reply is a failure and no cookie is set.
            if (agent == null || getProxyUsers(agent.getId()).stream().noneMatch(u -> u.getId().equals(userid))) {
                return result("0", "登陆失败", "returnUrl", "", null, null);
            }
            UserProcess process = AuthTimeServiceManager.userRuntimeService();
            UserVO user = process.doView(userid);
            // A token for the target user replaces the accessToken cookie, with no max age; the
            // session WebUser is not changed here.
            String token = Security.getToken(user.getId());
            Cookie cookie = new Cookie("accessToken", token);
            cookie.setPath("/");
            response.addCookie(cookie);
            String skin = PropertyUtil.getByPropName("skin", "homePage");
            return result("1", "登陆成功", "returnUrl", "../signon/dispatcher.html?skin=" + skin, null, null);
        } catch (Exception e) {
            // Any exception, including a failed lookup of the target user, ends in the same 登陆失败
            // reply.
            e.printStackTrace();
            return result("0", "登陆失败", "returnUrl", "", null, null);
        }
    }




    /**
     * Builds the reply map: resultCode and msg always, then each name/value pair unless both are
     * null. The map goes through a JSON string and back, so the returned object holds plain JSON
     * values; e.g. ("1","成功","domainList",list,null,null) yields
     * {"resultCode":"1","msg":"成功","domainList":[...]}.
     */
    private JSON result(String resultCode, String msg, String dataName, Object data,String dataName2, Object data2) {
        HashMap map = new HashMap();
        map.put("resultCode", resultCode);
        map.put("msg", msg);
        if(!(dataName == null && data == null)) {
            map.put(dataName, data);
        }
        if(!(dataName2== null && data2 == null)) {
            map.put(dataName2, data2);
        }
        return JSONObject.parseObject(JSON.toJSONString(map));
    }
    /**
     * Three-pair form of result, used where a reply must carry a third value such as the
     * accessToken.
     */
    private JSON result(String resultCode, String msg, String dataName, Object data,String dataName2, Object data2,String dataName3, Object data3) {
        HashMap map = new HashMap();
        map.put("resultCode", resultCode);
        map.put("msg", msg);
        if(!(dataName == null && data == null)) {
            map.put(dataName, data);
        }
        if(!(dataName2== null && data2 == null)) {
            map.put(dataName2, data2);
        }
        if(!(dataName3 == null && data3 == null)) {
            map.put(dataName3, data3);
        }
        return JSONObject.parseObject(JSON.toJSONString(map));
    }
    /**
     * Picks four characters from a 36-character alphabet; nextInt(36) yields indexes 0 to 35,
     * covering the whole string. The login check compares ignoring case, so the one upper-case
     * letter matches either case.
     */
    private char[] generateCheckCode() {
        String chars = "0123456789abcdefghijkLmnopqrstuvwxyz";
        char[]  rands = new char[4];
        for (int i = 0; i < 4; i++) {
            int rand = new Random().nextInt(36);
            rands[i]  = chars.charAt(rand);
        }
        return rands;
    }

    /**
     * The image is WIDTH + 6 by HEIGHT + 4, i.e. 66 by 24 pixels, leaving a margin around the 60
     * by 20 drawing area.
     */
    private static int WIDTH = 60;
    private static int HEIGHT = 20;

    /**
     * Paints a white field with a one-pixel frame and thirty random noise lines; it must run
     * before drawRands so the characters sit on top of the lines.
     */
    private void drawBackground(Graphics gd) {
        // 创建一个随机数生成器类
        Random r = new Random();
        gd.setColor(Color.black);
        // 将图像填充为白色
        gd.clipRect(0, 0, WIDTH + 6, HEIGHT + 4);
        gd.setColor(Color.white);
        // Filling 64 by 22 from (1,1) leaves a one-pixel border in the new image's initial black
        // pixels.
        gd.fillRect(1, 1, WIDTH + 4, HEIGHT + 2);
        // 随机产生30条干扰线，使图象中的认证码不易被其它程序探测到。
        for (int i = 0; i < 30; i++) {
            // Line starts fall in x 2 to 61 and y 3 to 22, each extends 0 to 11 pixels per axis,
            // and colour components range 0 to 254.
            int x = r.nextInt(WIDTH) + 2;
            int y = r.nextInt(HEIGHT) + 3;
            int xl = r.nextInt(12);
            int yl = r.nextInt(12);
            int red = r.nextInt(255);
            int green = r.nextInt(255);
            int blue = r.nextInt(255);
            gd.setColor(new Color(red, green, blue));
            gd.drawLine(x, y, x + xl, y + yl);
        }
    }

    /**
     * Spaces the characters evenly: with 4 characters xx = 60 / 5 = 12, so they are drawn at x 12,
     * 24, 36 and 48 on baseline y 20, in a font of size HEIGHT.
     */
    private void drawRands(Graphics g, char[] rands) {
        g.setColor(new Color(2039583));

        Font font = new Font("Fixedsys", Font.PLAIN, HEIGHT);
        g.setFont(font);
        int xx = WIDTH / (rands.length + 1);
        int codeY = HEIGHT;
        for (int i = 0; i < rands.length; i++) {
            g.drawString(""+rands[i], (i + 1) * xx, codeY);
        }
    }
    /**
     * Session attribute key for the current captcha code: getCheckCodeImg writes it and login
     * reads it.
     */
    private String CheckCode_Session = "CheckCode";

    /**
     * Creates a new code, draws it into a JPEG, stores the code in the session and returns the
     * Base64 text without a data-URI prefix; callers add that prefix.
     */
    public String getCheckCodeImg() throws Exception {
        //禁止图像缓存。
        response.setHeader("Pragma", "No-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);

        BufferedImage image = new BufferedImage(WIDTH + 6, HEIGHT + 4, BufferedImage.TYPE_INT_RGB);
        //生成验证图片
        Graphics g = image.getGraphics();
        char[] rands = generateCheckCode();
        drawBackground(g);
        drawRands(g, rands);
        // Graphics is disposed before encoding, since all drawing is finished by then.
        g.dispose();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(image, "JPG", baos);
        byte[] bytes = baos.toByteArray();
        String png_base64 = Base64Util.encode(bytes);
        // Line breaks are removed so the Base64 text can go into a data URI as one continuous
        // string.
        png_base64 = png_base64.replaceAll("\n", "").replaceAll("\r", "");
        // 将认证码存入SESSION
        request.getSession().setAttribute(CheckCode_Session, String.valueOf(rands));
        return png_base64;
    }

    @ResponseBody
    @GetMapping(path = "/api/debuglogin/getDomainList")
    @ApiOperation(value = "调试登录-获取企业域列表", notes = "调试登录-获取企业域列表")
    public JSON getDomainList(HttpServletResponse response,HttpServletRequest request) throws Exception {
        try {
            Collection<String> domainList = getDomainNameList();
            return result("1", "成功", "domainList",domainList,null,null);
        } catch (Exception e) {
            return result("0", "失败", "domainList",null,null,null);
        }

    }

    public Collection<String> getDomainNameList() {
        Collection<String> domainNames = new ArrayList<String>();

        try {
            DomainProcess process = AuthTimeServiceManager.domainRuntimeService();
            // Only domains with status 1 are listed; any service failure is rethrown as
            // IllegalStateException, which the endpoint turns into resultCode "0".
            Collection<DomainVO> col = process.getDomainByStatus(1);

            for (Iterator<DomainVO> it = col.iterator(); it.hasNext();) {
                DomainVO vo = it.next();
                domainNames.add(vo.getName());
            }
        } catch (Exception e) {
                throw new IllegalStateException(e);
        }

        return domainNames;
    }

    @ResponseBody
    @GetMapping(path = "/api/debuglogin/getUserList")
    @ApiOperation(value = "调试登录-获取用户列表", notes = "调试登录-获取用户列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "domainName",value = "企业域名称",required = true,paramType = "query",dataType = "string"),
            @ApiImplicitParam(name = "username",value = "用户名",required = true,paramType = "query",dataType = "string"),
    })
    public JSON getUserList(@RequestParam(required = true) String domainName, @RequestParam(required = false) String username) {
        try {
            UserProcess process = AuthTimeServiceManager.userRuntimeService();
            // Returns at most ten login numbers, from page 1 with a page size of 10, matching the
            // given name pattern inside the domain; a missing username is passed on as null.
            Collection<UserVO> userVOS = process.getUserByLoginnoLikeAndDoaminName(domainName,username,1,10);//每次只取十个
            Collection<String> loginnos = new ArrayList<String>();
            UserVO vo;
            for (Iterator<UserVO> it = userVOS.iterator(); it.hasNext();) {
                vo = it.next();
                loginnos.add(vo.getLoginno());
            }
            return result("1", "成功", "userList", loginnos,null,null);
        } catch (Exception e) {
            return result("0", "失败", "userList",null,null,null);
        }
    }

    @ResponseBody
    @GetMapping(path = "/api/debuglogin/getMultiLangWordList")
    @ApiOperation(value = "调试登录-获取登陆页面所需的多语言字段", notes = "调试登录-获取登陆页面所需的多语言字段")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "language",value = "语言",required = true,paramType = "query",dataType ="string")
    })
    public JSON getMultiLangWordList(@RequestParam String language, HttpServletRequest request) {
        try {
            Map MultiLangWordMap = getLoginMultiLangWordList(language);
            Cookie cookie = new Cookie("USERLANGUAGE", language);
            cookie.setPath("/");
            cookie.setMaxAge(2 * 60 * 60);
            response.addCookie(cookie);
            return result("1", "成功", "multiLangWordList", MultiLangWordMap,null,null);
        } catch (Exception e) {
            return result("0", "失败", "multiLangWordList",null,null,null);
        }
    }

    @ResponseBody
    @PostMapping(value = "/api/debuglogin/loginWithCiphertext2")
    @ApiOperation(value = "调试登录-登陆", notes = "调试登录-登陆")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "domainName",value = "企业域名称",required = true,paramType = "query",dataType ="string"),
            @ApiImplicitParam(name = "username",value = "用户名",required = true,paramType = "query",dataType = "string"),
            @ApiImplicitParam(name = "password",value = "密码(与登录相同的密文)",required = true,paramType = "query",dataType = "string")
    })
    public JSON login2(@RequestBody JSONObject jsonObj) throws Exception {
        String domainName = jsonObj.getString("domainName");
        // Anything from the first "(" on is cut off, e.g. "u01(Sales)" becomes "u01"; this runs
        // before the try, so a missing username escapes as an exception instead of a 登陆失败 reply.
        String username = jsonObj.getString("username").split("\\(")[0];
        String password = jsonObj.getString("password");
        try {

            UserProcess up = AuthTimeServiceManager.userRuntimeService();
            UserVO userVO = up.getUserByLoginnoAndDoaminName(username, domainName);
            if (password!=null && password.length() > 2) {
                password = Security.decodeBASE64(password.substring(password.length()-2) + password.substring(0, password.length()-2));
            }
            // An unknown user leaves userVO null, so this check throws and the catch answers 登陆失败.
            if (!PasswordUtils.isMatched(userVO.getLoginpwd(), password)) {
                return result("0", "登陆失败", "returnUrl", "", "checkcodeImg","");
            }
            String token = Security.getToken(userVO.getId());
            String skin = PropertyUtil.getByPropName("skin", "homePage");
            Cookie cookie = new Cookie("debugToken", token);
            cookie.setPath("/");
            response.addCookie(cookie);
            // The proxy check comes after the cookie is set, so a proxy user also holds the debug
            // token when sent to the selection page.
            if (isAgent(userVO)) {
                return result("1", "代理登陆页面", "returnUrl", "../login/agent.html?id=" + userVO.getId(), null, null);
            } else {
                return result("1", "登陆成功", "returnUrl", "../signon/dispatcher.html?skin="+skin, "checkcodeImg","");
            }
        } catch (Exception e) {
            return result("0", "登陆失败", "returnUrl", "", "checkcodeImg","");
        }
    }

    @ResponseBody
    @PostMapping(path = "/api/runtime/logout")
    @ApiOperation(value = "退出登录", notes = "退出登录")
    public JSON logout() throws Exception {
        // Clears four login cookies, then removes the Spring Security context from the session;
        // getSession creates a session if none exists.
        CookieUtil.clearCookie("verify_login",response);
        CookieUtil.clearCookie("autologin",response);
        CookieUtil.clearCookie("accessToken",response);
        CookieUtil.clearCookie("isFromLogin",response);
        HttpSession session = request.getSession();
        session.removeAttribute("SPRING_SECURITY_CONTEXT");

        // Logout answers with resultCode "ok" and the sign-on page path under data.
        return result("ok", "ok", "data", "/static/signon/index.html?yes=1",null,null);
    }

    @PostMapping("/api/runtime/login/smsSend")
    @ApiOperation(value = "发送短信验证码", notes = "发送短信验证码")
    public JSON doSmsSend(String userId, String content) {
        try {
            // The phone number is read with a parameterised query and taken from the first row; no
            // row or a blank number ends with status false.
            List<Map<String, Object>> users = ConnectionManager.query("SELECT TELEPHONE FROM T_USER WHERE ID=?", userId);
            String mobile = users.isEmpty() ? null : (String) users.get(0).get("TELEPHONE");
            if (StringUtil.isBlank(mobile)) {
                return result("0", "用户不存在或没有手机号", "status", false, null, null);
            }
            new GatewaySender().sendMessage(mobile, content);
            // Success is reported with resultCode "ok"; any failure, including the gateway's,
            // gives "0" with the exception message appended to msg.
            return result("ok", "发送成功", "status", true,null,null);
        } catch (Exception e) {
            e.printStackTrace();
            return result("0", "发送失败: " + e.getMessage(), "status", false, null, null);
        }
    }

    /**
     * Chooses the post-logout target: the configured sso.logout.redirect under SSO authentication,
     * otherwise "/signon/"; both parameters are unused.
     */
    public String getLogoutRedirect(HttpServletRequest request, HttpServletResponse response){
        // 单点退出跳转URL
        String url="";
        if("sso".equals(PropertyUtil.get("authentication.type"))){
            url=PropertyUtil.get("sso.logout.redirect");
        }else{
            url="/signon/";
        }
        return url;
    }

    /**
     * Maps a generic portal address onto the session's skin, e.g. "/x/portal/dispatch/home" with
     * no SKINTYPE set becomes "/x/portal/H5/home"; a blank url returns null.
     */
    public String getDispatchURL(String url, ServletRequest req, ServletResponse res) {
        // 空地址直接返回
        if (StringUtil.isBlank(url)) {
            return null;
        }

        // 地址含 /portal/dispatch/ 时，按会话中的皮肤类型替换
        if (url.indexOf("/portal/dispatch/") != -1) {
            HttpServletRequest hreq = (HttpServletRequest) req;
            HttpSession session = hreq.getSession();
            String skinType = (String) session.getAttribute("SKINTYPE");
            if (skinType == null) {
                skinType = "H5";
            }
            // String.replace swaps every occurrence of the marker, not only the first.
            url = url.replace("/portal/dispatch/", "/portal/" + skinType + "/");
        }
        return url;
    }

    @RequestMapping("/api/runtime/login/getMenuList")
    public AjaxResult getMenuList() throws Exception {
        // Wraps the flattened menu array from getMenus in a success AjaxResult.
        return AjaxResult.success(null,getMenus());
    }

    @RequestMapping("/api/runtime/login/getPoliceRoles")
    public AjaxResult getPoliceRoles (String roleNo, String roleName, @RequestParam Map<String, String> menuIdMap) throws Exception {
        return AjaxResult.success(null,getPoliceRoleList(roleNo, roleName, menuIdMap));
    }

    /**
     * 遍历所有的菜单
     */
    public JSONArray getMenus() throws Exception {
        // Flattens all application menus into one array: one row per application with id, name and
        // seq, followed by its menus with parentId and seq taken from orderno.
        ApplicationDesignTimeService appService = DesignTimeServiceManager.applicationDesignTimeService();
        List<Application> list =appService.list("", null);
        JSONArray array = new JSONArray();
        ResourceDesignTimeService resourceDesignTimeService = DesignTimeServiceManager.resourceDesignTimeService();
        int i=1;
        for (Application application:list) {
            // Applications whose name contains either fixed text are skipped entirely.
            if (application.getName().contains("平台运营管理") || application.getName().contains("组织权益")) {
                continue;
            }
            List<ResourceVO> menusList = resourceDesignTimeService.deepQueryAll(application.getId(), "menu");
            // Applications without menus produce no row and do not use up a seq number, so
            // application seq values run 1, 2, 3 over the listed ones.
            if (menusList != null && menusList.size() != 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", application.getId());
                jsonObject.put("name",application.getName());
                jsonObject.put("seq",i++);
                array.add(jsonObject);
                for (ResourceVO resourceVO : menusList) {
                    JSONObject subObj = new JSONObject();
                    subObj.put("id",resourceVO.getId());
                    subObj.put("name",resourceVO.getName());
                    subObj.put("parentId",resourceVO.getParentId());
                    subObj.put("seq",resourceVO.getOrderno());
                    array.add(subObj);
                    if (resourceVO.getChildren()!=null && resourceVO.getChildren().size()>0) {
                        // Children are appended straight after their parent, so the array is in
                        // depth-first pre-order.
                        getSubMenuList(array, resourceVO);
                    }
                }

            }
        }
        return array;
    }

    /**
     * Adds every descendant of parentVo through getChildren recursively, in the same row format as
     * getMenus.
     */
    public void getSubMenuList(JSONArray array, ResourceVO parentVo) throws Exception {
        for (ResourceVO resourceVO : parentVo.getChildren()) {
            JSONObject subObj = new JSONObject();
            subObj.put("id",resourceVO.getId());
            subObj.put("name",resourceVO.getName());
            subObj.put("parentId",resourceVO.getParentId());
            subObj.put("seq",resourceVO.getOrderno());
            array.add(subObj);
            if (resourceVO.getChildren()!=null && resourceVO.getChildren().size()>0) {
                getSubMenuList(array, resourceVO);
            }
        }
    }

    /**
     * 为每个应用创建角色（已存在则沿用），并将菜单权限推送到角色上
     */
    public List<String> getPoliceRoleList(String roleNo, String roleName, Map<String, String> menuIdMap) throws Exception {
        // For each application other than type 2, finds or creates a role with this roleNo,
        // replaces its grants on all menu resources of that application with the selected and
        // public ones, and returns the role ids.
        RoleDesignTimeService roleDesignTimeService = AuthTimeServiceManager.roleRuntimeService();
        List<String> roleList = new ArrayList<>();
        ApplicationDesignTimeService appService = DesignTimeServiceManager.applicationDesignTimeService();
        List<Application> list =appService.list("", null);
        // An empty application list returns before the permission cache reload below.
        if (list.size() == 0) {
            return roleList;
        }
        for (Application application:list) {
            // 跳过类型为 2 的应用
            if (2 ==  application.getType()){
                continue;
            }
            List<String> removeResIdList = new ArrayList<>();
            List<Permission> permissionList = new ArrayList<>();
            // An existing role is reused as found, so a new roleName is applied only when the role
            // is created.
            Role role = roleDesignTimeService.findByRoleNo(roleNo, application.getId());
            if(role==null){
                role = new Role();
                role.setRoleNo(roleNo);
                role.setStatus(1);
                role.setName(roleName);
                role.setParentId(application.getId());
                role.setApplicationid(application.getId());
                // The sort id and the role id come from separate sequences; parent and application
                // id are both the application.
                role.setSortId(Sequence.getTimeSequence());
                role.setId(Sequence.getDesignTimeSequence());
                roleDesignTimeService.save(role);
            }
            ResourceDesignTimeService resourceDesignTimeService = DesignTimeServiceManager.resourceDesignTimeService();
            //遍历查询应用树上的所有资源
            List<ResourceVO> menusList = resourceDesignTimeService.deepQueryAll(application.getId(), "menu");
            for (ResourceVO resourceVO : menusList) {
                removeResIdList.add(resourceVO.getId());
                // Public resources are always granted, and continue means their children are not
                // walked through this loop.
                if ("public".equals(resourceVO.getPermissionType())) {//public的权限，所有app都会推送
                    Permission permission = PermissionUtil.createPermissionResource(role.getId(), resourceVO.getId());
                    permissionList.add(permission);
                    continue;
                }
                // A menu is granted only when menuIdMap holds a non-null value for its id.
                if (menuIdMap.get(resourceVO.getId()) != null) {//只对传入的菜单设置权限
                    Permission permission = PermissionUtil.createPermissionResource(role.getId(), resourceVO.getId());
                    permissionList.add(permission);
                }
                // Children are fetched from the resource service by parent id rather than from
                // getChildren, and walked recursively with the same rules.
                getSubMenuPermission(resourceDesignTimeService,role.getId(), menuIdMap,resourceVO.getId(),removeResIdList,permissionList);
            }

            //更新角色权限
            PermissionUtil.removeAuth(removeResIdList, role);
            PermissionUtil.pushAuth(permissionList, role);
            roleDesignTimeService.update(role);
            roleList.add(role.getId());
        }
        //重新加载权限缓存
        Environment.cleanPermissionMap();
        PermissionUtil.initPermissionMap();
        return roleList;
    }

    /**
     * 递归查询所有子菜单
     */
    private void getSubMenuPermission(ResourceDesignTimeService resourceDesignTimeService, String roleId, Map<String, String> menuIdMap, String parentId, List<String> removeResIdList, List<Permission> permissionList) throws Exception {
        // A null or empty child list ends the recursion for this branch; otherwise each child
        // follows the same public and selected rules as in getPoliceRoleList.
        List<ResourceVO> menusList = resourceDesignTimeService.getChildsByParentId(parentId,"");
        if (menusList !=null && menusList.size()>0) {
            for (ResourceVO resourceVO: menusList) {
                removeResIdList.add(resourceVO.getId());
                if ("public".equals(resourceVO.getPermissionType())) {
                    Permission permission = PermissionUtil.createPermissionResource(roleId, resourceVO.getId());
                    permissionList.add(permission);
                    continue;
                }
                if (menuIdMap.get(resourceVO.getId()) != null) {
                    Permission permission = PermissionUtil.createPermissionResource(roleId, resourceVO.getId());
                    permissionList.add(permission);
                }
                getSubMenuPermission(resourceDesignTimeService, roleId, menuIdMap,resourceVO.getId(),removeResIdList,permissionList);
            }
        }
    }

}
