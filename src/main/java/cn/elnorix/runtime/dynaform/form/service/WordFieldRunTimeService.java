/*
 * Arbitrates edit access to word documents through WordEditEnv's shared map: a check either
 * reports another editor or claims the document for the caller, and leaving releases only the
 * caller's own claim.
 */
package cn.elnorix.runtime.dynaform.form.service;

import cn.elnorix.common.auth.IUser;
import cn.elnorix.runtime.dynaform.form.ejb.WordFieldIsEdit;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.springframework.stereotype.Service;

@Service
public class WordFieldRunTimeService {

    /**
     * 另一用户正在编辑时返回 isEdit=true 及其姓名; 否则登记 (或刷新) 当前用户为编辑者, 返回 isEdit=false
     */
    public JSONObject checkWordFieldIsEdit(String wordid, IUser user) {
        JSONObject result = new JSONObject();
        // Locking the map makes the read and the following put one step, so two users checking at
        // once cannot both claim the document.
        synchronized (WordEditEnv.wordFieldIsEdit) {
            WordFieldIsEdit edit = WordEditEnv.wordFieldIsEdit.get(wordid);
            if (edit != null && !edit.getUserId().equals(user.getId())) {
                result.put("isEdit", true);
                result.put("userId", edit.getUserId());
                result.put("userName", edit.getUserName());
            } else {
                // A repeat check by the holder replaces the entry with a fresh editTime, keeping
                // its claim current.
                WordEditEnv.wordFieldIsEdit.put(wordid, new WordFieldIsEdit(user.getId(), user.getName(), new Date()));
                result.put("isEdit", false);
            }
        }
        return result;
    }

    /** 当前用户退出编辑: 仅移除本人的登记 */
    public void exixtEdit(String wordid, IUser user) {
        WordFieldIsEdit edit = WordEditEnv.wordFieldIsEdit.get(wordid);
        if (edit != null && edit.getUserId().equals(user.getId())) {
            // Two-argument remove deletes only if the entry still equals the one just read, so a
            // claim that changed in between stays.
            WordEditEnv.wordFieldIsEdit.remove(wordid, edit);
        }
    }
}
