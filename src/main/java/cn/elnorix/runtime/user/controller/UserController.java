/*
 * Exposes REST endpoints under /api/runtime/users that load a user record through the user runtime
 * service, change a field and write it back. Two fields hold JSON text: the signature list and the
 * common-opinion list. Each is parsed into a JSONArray, edited in memory, serialized again and
 * saved with doUpdate, with entries matched by their "id" key. Signature endpoints act on the
 * caller resolved by getUser(), while opinion endpoints take the user id from the path. Most
 * handlers fetch the service afresh per call and reply through the base controller's success or
 * error wrappers.
 */
package cn.elnorix.runtime.user.controller;

import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.authtime.user.MyProfileHelper;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.authtime.user.service.UserProcess;
import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.controller.Resource;
import cn.elnorix.common.data.tree.UserNode;
import cn.elnorix.common.util.Security;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.runtime.common.controller.AbstractRuntimeController;
import cn.elnorix.util.json.JsonTmpUtil;
import cn.elnorix.util.sequence.Sequence;

import com.synefen.saas.core.components.DistributedCacheProvider;
import com.synefen.saas.core.exceptions.SaasNofoundException;
import com.synefen.saas.core.utils.encrypt.PasswordUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Collection;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

@Api(tags = "用户选择框执行模块")
@Component
@RequestMapping(path = "/api/runtime/users", produces="application/json;charset=UTF-8")
public class UserController extends AbstractRuntimeController {

    private final DistributedCacheProvider distributedCacheProvider;

    /**
     * Spring supplies the cache provider through this single constructor.
     */
    public UserController(DistributedCacheProvider distributedCacheProvider) {
        this.distributedCacheProvider = distributedCacheProvider;
    }

    @GetMapping(path = "/myprofile")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "获取个人信息", notes = "获取个人信息")
    public Resource getLoginUser() throws Exception  {
        // Prefers the user already tied to the request. When none is found, the record is loaded
        // by the id carried in the token, wrapped in a WebUser and handed to WebUser.setWebUser
        // with the request.
        WebUser webUser = AuthTimeServiceManager.getWebUser(request);
        if (webUser == null) {
            UserProcess userProcess = AuthTimeServiceManager.userRuntimeService();
            UserVO user = userProcess.doView(Security.getUserIdFromToken(request));
            webUser = new WebUser(user);
            WebUser.setWebUser(webUser, request);
        }

        // The profile tree is always built from a WebUser, whichever branch produced it.
        UserNode u = MyProfileHelper.buildProfile(webUser);
        return success("ok", u);
    }

    @GetMapping(path = "/profile")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "获取用户信息", notes = "获取用户信息")
    @ApiImplicitParams(@ApiImplicitParam(name = "id", value = "用户id", required = true, paramType = "query", dataType = "string"))
    public Resource getSelectUser(@RequestParam(required = false) String id) throws Exception {
        // Spring does not require id here, so a request without it passes null straight to doView.
        UserProcess userProcess = AuthTimeServiceManager.userRuntimeService();
        UserVO userVO = userProcess.doView(id);
        WebUser webUser = new WebUser(userVO);

        UserNode u = MyProfileHelper.buildProfile(webUser);
        return success("ok", u);
    }

    @GetMapping(path = "/{id}/avatar")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "获取用户头像", notes = "获取用户头像")
    @ApiImplicitParams(@ApiImplicitParam(name = "id", value = "用户id", required = true, paramType = "path", dataType = "string"))
    public Resource getSelectUserAvatar(@PathVariable String id) throws Exception {
        UserProcess userProcess = AuthTimeServiceManager.userRuntimeService();
        UserVO userVO = userProcess.doView(id);
        // An unknown id yields a wrapped error with code 500 instead of a thrown exception.
        if (userVO != null) {
            return success("ok", userVO.getAvatarUri());
        } else {
            return error(500, "用户不存在！", null);
        }
    }

    @PostMapping(path = "/skin")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "更新皮肤", notes = "更新皮肤")
    @ApiImplicitParams(@ApiImplicitParam(name = "jsonStr", value = "请求包体", required = true, paramType = "body", dataType = "string"))
    public Resource setUserSkin(@RequestBody String jsonStr) throws Exception {
        WebUser user = getUser();

        // The body must be a JSON object with a "skin" key; json-lib's getString throws when the
        // key is absent.
        JSONObject jsonObject = JSONObject.fromObject(jsonStr);
        String skin = jsonObject.getString("skin");

        UserProcess userProcess = AuthTimeServiceManager.userRuntimeService();
        // The stored record is reloaded and only its skin is changed before the personal update,
        // so the other fields keep their saved values.
        UserVO userVO = userProcess.doView(user.getId());
        userVO.setUserSkin(skin);
        userProcess.doPersonalUpdate(userVO);
        return success("ok", null);
    }


    @PutMapping(path = "/unlock")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "前台解锁", notes = "前台解锁")
    @ApiImplicitParams(@ApiImplicitParam(name = "pwd", value = "请求包体", required = true, paramType = "body", dataType = "string"))
    public Resource validatePassword(@RequestBody String pwd) throws Exception {
        UserProcess userProcess = AuthTimeServiceManager.userRuntimeService();
        UserVO userVO = userProcess.doView(getUser().getId());
        // The body is the plain password, checked against the stored login password. Both outcomes
        // return success, so clients must read the boolean data rather than the status.
        if(PasswordUtils.isMatched(userVO.getLoginpwd(), pwd)){
            return success("ok", true);
        } else {
            return success("ok", false);
        }
    }

    /**
     * 获取登录用户签章列表
     *
     * @return 签章列表
     * @throws Exception
     */
    @GetMapping(path = "/signs")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "获取登录用户签章列表", notes = "获取登录用户签章列表")
    public Resource getLoginUserSigns() throws Exception {
        WebUser webUser = getUser();
        // r stays null when there is no user or the sign text is blank, so the response carries
        // null data rather than an empty array.
        JSONArray r = null;
        if (webUser != null) {
            String signs = webUser.getSigns();
            if (!StringUtil.isBlank(signs)) {
                r = JsonTmpUtil.fromObject(signs);
            }
        }
        return success("ok", r);
    }

    /**
     * 获取登录用户签章
     *
     * @return 签章
     * @throws Exception
     */
    @GetMapping(path = "/signs/{id}")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "根据id获取登录用户签章", notes = "根据id获取登录用户签章")
    public Resource getLoginUserSign(@PathVariable String id, @RequestParam String password) throws Exception {
        IUser user = getUser();
        // Blank sign text counts as an empty list, which produces the 40001 "no seal set" error.
        JSONArray signs = StringUtil.isBlank(user.getSigns()) ? new JSONArray() : JsonTmpUtil.fromObject(user.getSigns());
        if (signs.isEmpty()) {
            return error(40001, "您还没有设置印章，请使用“印章管理”功能上传并设置印章！", null);
        }
        JSONObject data = null;
        // Linear scan in which the first entry with the requested id decides the result. A wrong
        // password returns at once, so later entries with the same id are never checked.
        for (int i = 0; i < signs.size(); i++) {
            JSONObject sign = signs.getJSONObject(i);
            if (sign.getString("id").equals(id)) {
                // Stored sign passwords are encrypted, so the stored value is decrypted and
                // compared with the plain query parameter.
                if (password.equals(Security.decryptPassword(sign.getString("password")))) {
                    data = sign;
                    break;
                } else {
                    return error(40001, "操作失败，印章密码错误！", null);
                }

            }
        }
        // data is still null only when no entry carried the id.
        if (data == null) {
            return error(40001, "操作失败，印章不存在！", null);
        }
        return success("ok", data);
    }

    @PostMapping(path = "/signs")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "新建签章", notes = "新建签章")
    @ApiImplicitParams(@ApiImplicitParam(name = "jsonStr", value = "请求包体", required = true, paramType = "body", dataType = "string"))
    public Resource saveLoginUserSign(@RequestBody String jsonStr) throws Exception {
        // The body is one sign object whose "password" is plain text. It is encrypted before the
        // object is stored.
        JSONObject jsonObject = JSONObject.fromObject(jsonStr);
        IUser webUser = getUser();
        // 获取该用户的签章列表
        String signs = webUser.getSigns();

        JSONArray result = new JSONArray();
        if (!StringUtil.isBlank(signs)) {
            result = JsonTmpUtil.fromObject(signs);
        }

        String password = (String) jsonObject.get("password");
        password = Security.encryptPassword(password);
        jsonObject.put("password", password);
        // The object is appended without any id check, so duplicate ids can end up in the list. A
        // later lookup by id then sees only the first of them.
        result.add(jsonObject);

        //进行新增
        UserProcess userProcess = AuthTimeServiceManager.userRuntimeService();
        // The new list comes from the signs on the request's user, not from the reloaded record.
        // It replaces the stored sign text as a whole.
        UserVO user = userProcess.doView(webUser.getId());
        user.setSigns(result.toString());
        userProcess.doUpdate(user);
        return success("ok", "新建成功");
    }

    @DeleteMapping(path = "/signs/{id}")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "删除登录用户签章", notes = "删除登录用户签章")
    @ApiImplicitParams(@ApiImplicitParam(name = "id", value = "签章id", required = true, paramType = "path", dataType = "string"))
    public Resource deleteLoginUserSign(@PathVariable String id) throws Exception {
        IUser webUser = getUser();
        String signs = webUser.getSigns();
        JSONArray jsonArray = new JSONArray();
        // Removals go to a separate copy so the loop over jsonArray is not altered while
        // iterating. An id that matches nothing still rewrites the same list.
        JSONArray result = new JSONArray();
        if (!StringUtil.isBlank(signs)) {
            jsonArray = JsonTmpUtil.fromObject(signs);
        }
        result.addAll(jsonArray);
        for (Object object : jsonArray) {
            JSONObject jsonObj = (JSONObject) object;
            if (id.equals(jsonObj.get("id"))) {
                result.remove(jsonObj);
            }
        }
        //进行删除
        UserProcess userProcess = AuthTimeServiceManager.userRuntimeService();
        UserVO user = userProcess.doView(webUser.getId());
        user.setSigns(result.toString());
        userProcess.doUpdate(user);
        return success("ok", "删除成功");
    }

    @DeleteMapping(path = "/signs")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "批量删除登录用户签章", notes = "批量删除登录用户签章")
    @ApiImplicitParams(@ApiImplicitParam(name = "jsonStr", value = "请求包体", required = true, paramType = "body", dataType = "string"))
    public Resource deleteLoginUserSigns(@RequestBody String jsonStr) throws Exception {
        // The body must be a JSON array of sign id strings, for example ["a","b"]. Any non-string
        // element fails the cast below.
        JSONArray newSignsArr = JsonTmpUtil.fromObject(jsonStr);
        IUser webUser = getUser();
        String signs = webUser.getSigns();
        JSONArray oldSignsArr = new JSONArray();
        if (!StringUtil.isBlank(signs)) {
            oldSignsArr = JsonTmpUtil.fromObject(signs);
        }
        JSONArray result = new JSONArray();
        result.addAll(oldSignsArr);
        // For each requested id, every old entry with that id is removed from the copy. Ids that
        // match nothing are ignored.
        for (Object object : newSignsArr) {
            String id = (String) object;
            for (Object oldObject : oldSignsArr) {
                JSONObject jsonObj = (JSONObject) oldObject;
                if (id.equals(jsonObj.get("id"))) {
                    result.remove(oldObject);
                }
            }
        }
        //进行删除
        UserProcess userProcess = AuthTimeServiceManager.userRuntimeService();
        UserVO user = userProcess.doView(webUser.getId());
        // As with single deletion, the saved list is derived from the request user's sign text,
        // not from the reloaded record.
        user.setSigns(result.toString());
        userProcess.doUpdate(user);
        return success("ok", "删除成功");
    }

    @GetMapping(path = "/{userId}/commonOpinions")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "获取常用意见配置", notes = "获取常用意见配置")
    @ApiImplicitParams(@ApiImplicitParam(name = "userId", value = "用户id", required = true, paramType = "path", dataType = "string"))
    public Resource getCommonOpinions(@PathVariable String userId) throws Exception {
        JSONArray opinionJson = new JSONArray();
        UserProcess process = AuthTimeServiceManager.userRuntimeService();
        UserVO userSetup = process.doView(userId);
        String commonOpinion = null;
        JSONObject opinion;
        // An unknown user raises SaasNofoundException instead of returning a wrapped error.
        if (userSetup == null) {
            throw new SaasNofoundException(String.format("指定的用户(%s)无效", userId));
        } else if (StringUtil.isBlank(userSetup.getCommonOpinion()) || userSetup.getCommonOpinion().equals("[]")) {
            opinion = new JSONObject();
            opinion.put("id", Sequence.getUUID());
            opinion.put("content", "同意");
            opinionJson.add(opinion);

            opinion.put("id", Sequence.getUUID());
            opinion.put("content", "批准");
            opinionJson.add(opinion);

            opinion.put("id", Sequence.getUUID());
            opinion.put("content", "OK");
            opinionJson.add(opinion);
            userSetup.setCommonOpinion(opinionJson.toString());
            process.doUpdate(userSetup);
        }
        // Both branches end by re-parsing the record's stored text, so the response always
        // reflects what was set on userSetup.
        commonOpinion = userSetup.getCommonOpinion();
        opinionJson = JsonTmpUtil.fromObject(commonOpinion);
        return success("ok", opinionJson);

    }

    @PostMapping(path = "/{userId}/commonOpinions")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "添加常用意见", notes = "添加常用意见")
    @ApiImplicitParams({@ApiImplicitParam(name = "userId", value = "用户id", required = true, paramType = "path", dataType = "string"), @ApiImplicitParam(name = "opinion", value = "意见", required = false, paramType = "query", dataType = "string")})
    public Resource addCommonOpinion(@PathVariable String userId, @RequestParam(required = false) String opinion) throws Exception {
        UserVO userSetup = null;
        JSONArray opinionArray = new JSONArray();
        // The entry is built before any checks and is returned even when opinion is blank. In that
        // case it has a fresh id and null content, and nothing is saved.
        JSONObject opinionJson = new JSONObject();
        opinionJson.put("id", Sequence.getUUID());
        opinionJson.put("content", opinion);

        UserProcess process = AuthTimeServiceManager.userRuntimeService();
        userSetup = process.doView(userId);
        // A blank opinion skips both branches, so neither update nor create runs.
        if (!StringUtil.isBlank(opinion)) {
            if (userSetup != null) {
                String commonOpinion = userSetup.getCommonOpinion();
                if (!StringUtil.isBlank(commonOpinion)) {
                    opinionArray = JsonTmpUtil.fromObject(commonOpinion);
                }
                opinionArray.add(opinionJson);
                userSetup.setCommonOpinion(opinionArray.toString());
                process.doUpdate(userSetup);
            } else {
                opinionArray.add(opinionJson);
                userSetup = new UserVO();
                userSetup.setCommonOpinion(opinionArray.toString());
                userSetup.setId(userId);
                process.doCreate(userSetup);
            }
        }
        return success("ok", opinionJson);
    }

    @DeleteMapping(path = "/{userId}/commonOpinions/{opId}")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "删除常用意见", notes = "删除常用意见")
    @ApiImplicitParams({@ApiImplicitParam(name = "userId", value = "用户id", required = true, paramType = "path", dataType = "string"), @ApiImplicitParam(name = "opId", value = "意见", required = false, paramType = "path", dataType = "string")})
    public Resource deleteCommonOpinion(@PathVariable String userId, @PathVariable String opId) throws Exception {
        UserVO userSetup = null;
        JSONArray opinionArray = null;
        JSONObject opinionJson = null;
        UserProcess process = AuthTimeServiceManager.userRuntimeService();
        userSetup = process.doView(userId);
        // An unknown user or blank opId saves nothing and returns null data.
        if (userSetup != null && !StringUtil.isBlank(opId)) {
            opinionArray = JsonTmpUtil.fromObject(userSetup.getCommonOpinion());
            // Only the first entry with a matching id is removed; the break stops the scan.
            for (int i = 0; i < opinionArray.size(); i++) {

                opinionJson = opinionArray.getJSONObject(i);
                if (opId.equals(opinionJson.getString("id"))) {
                    opinionArray.remove(i);
                    break;
                }

            }
            userSetup.setCommonOpinion(opinionArray.toString());
            process.doUpdate(userSetup);
        }
        // opinionJson holds the last entry examined. On a match that is the removed entry; without
        // a match it is the list's final entry, or null for an empty list.
        return success("ok", opinionJson);
    }


    @PutMapping(path = "/{userId}/commonOpinions/{opId}")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "修改常用意见", notes = "修改常用意见")
    @ApiImplicitParams({@ApiImplicitParam(name = "userId", value = "用户id", required = true, paramType = "path", dataType = "string"), @ApiImplicitParam(name = "opId", value = "意见id", required = true, paramType = "path", dataType = "string"), @ApiImplicitParam(name = "opinion", value = "意见", required = false, paramType = "path", dataType = "string")})
    public Resource updateCommonOpinion(@PathVariable String userId, @PathVariable String opId, @RequestParam(required = false) String opinion) throws Exception {
        UserVO userSetup = null;
        JSONArray opinionArray = null;
        JSONObject opinionJson = null;
        UserProcess process = AuthTimeServiceManager.userRuntimeService();
        userSetup = process.doView(userId);
        // An unknown user or blank opId leaves everything unchanged and returns null data.
        if (userSetup != null && !StringUtil.isBlank(opId)) {
            try {
                opinionArray = JsonTmpUtil.fromObject(userSetup.getCommonOpinion());
                for (int i = 0; i < opinionArray.size(); i++) {
                    // The matching entry is removed, rebuilt with the same id and the new content,
                    // then appended. An edit therefore moves it to the end, so editing "a" in
                    // [a,b,c] gives [b,c,a].
                    opinionJson = opinionArray.getJSONObject(i);
                    if (opId.equals(opinionJson.getString("id"))) {
                        opinionArray.remove(i);
                        opinionJson.clear();
                        opinionJson.put("id", opId);
                        opinionJson.put("content", opinion);
                        opinionArray.add(opinionJson);
                        break;
                    }
                }
                userSetup.setCommonOpinion(opinionArray.toString());
                process.doUpdate(userSetup);
            } catch (Exception ex) {
                return error(ex);
            }

        }
        return success("ok", opinionJson);
    }

    @GetMapping(path = "/department/{departmentid}/users")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "根据部门拿用户", notes = "根据部门拿用户")
    @ApiImplicitParams({@ApiImplicitParam(name = "departmentid", value = "部门ids", required = true, paramType = "path", dataType = "string")})
    public Collection<UserVO> getDepartmentUsers(@PathVariable String departmentid) throws Exception {
        UserProcess process = AuthTimeServiceManager.userRuntimeService();
        // The collection is returned bare rather than wrapped in a Resource, so the response has
        // no success envelope.
        return process.queryByDepartment(departmentid);
    }

    @GetMapping(path = "/domain/{domainid}/users")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "根据企业域拿用户", notes = "根据企业域拿用户")
    @ApiImplicitParams({@ApiImplicitParam(name = "domainid", value = "企业域id", required = true, paramType = "path", dataType = "string")})
    public Collection<UserVO> getDomaintUsers(@PathVariable String domainid) throws Exception {
        UserProcess process = AuthTimeServiceManager.userRuntimeService();
        // Like the department query, this returns the service's collection directly, with no
        // wrapper.
        return process.queryByDomain(domainid);
    }

}
