/*
 * Runs platform scripts on Mozilla Rhino. Each runner owns one scope, built in the constructor.
 * initBSFManager binds the document, parameters, user, error list and application id into that
 * scope, and run evaluates script text against it and turns the result into plain Java values.
 * Both methods are synchronized on the runner, so one set of bindings stays in place for the runs
 * that follow until the next initBSFManager replaces it. Every entry into Rhino goes through enter
 * and is paired with Context.exit in a finally block. preCompile separately checks the syntax of
 * an application's scripts and logs failures.
 */
package cn.elnorix.runtime.macro.runner;

import cn.elnorix.common.RunnableMeta;
import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.model.activity.Activity;
import cn.elnorix.common.model.application.Application;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.runtime.dynaform.document.model.IDocument;
import cn.elnorix.runtime.dynaform.form.ejb.ButtonField;
import cn.elnorix.runtime.dynaform.form.ejb.Form;
import cn.elnorix.runtime.dynaform.form.ejb.FormField;
import cn.elnorix.runtime.dynaform.form.service.FormRunTimeServiceImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rhino 上的脚本运行器
 */
public class JavaScriptRunner implements IRunner {

    private static final Logger logger = LoggerFactory.getLogger(JavaScriptRunner.class);

    private final String sessionId;

    private final String applicationId;

    /**
     * Shared by every run of this runner, so variables a script declares at top level are still
     * there for later runs.
     */
    private final ScriptableObject scope;

    public JavaScriptRunner(String sessionId, String applicationId) {
        this.sessionId = sessionId;
        this.applicationId = applicationId;
        // The standard objects must be created inside an entered Context; the scope outlives that
        // Context, which is exited right after.
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            DebugGui.bindPrintln(scope, sessionId);
        } finally {
            Context.exit();
        }
    }

    /**
     * A Rhino Context is bound to the calling thread. Level -1 selects interpreted mode, and
     * turning off primitive wrapping lets Java String, Number and Boolean values reach scripts as
     * JS primitives.
     */
    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(-1);
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        return cx;
    }

    @Override
    public synchronized void initBSFManager(IDocument doc, ParamsTable params, IUser user, List<?> errors) {
        Context cx = enter();
        try {
            ScriptableObject.putProperty(scope, "$CURRDOC", Context.javaToJS(doc, scope));
            ScriptableObject.putProperty(scope, "$PARAMS", Context.javaToJS(params, scope));
            ScriptableObject.putProperty(scope, "$USER", Context.javaToJS(user, scope));
            ScriptableObject.putProperty(scope, "$ERRORS", Context.javaToJS(errors, scope));
            // Passed as a plain String, so scripts see it as a JS string.
            ScriptableObject.putProperty(scope, "$APPLICATIONID", applicationId);
        } finally {
            Context.exit();
        }
    }

    @Override
    public synchronized Object run(RunnableMeta meta, String label, String script) throws Exception {
        // A blank script returns null without entering Rhino, the same result a script gives when
        // it yields undefined.
        if (StringUtil.isBlank(script)) {
            return null;
        }
        Context cx = enter();
        try {
            DebugGui.attach(cx, sessionId, scope);
            // The label becomes the source name in error messages, and lines are counted from 1.
            // Syntax and runtime errors reach the caller as Rhino exceptions.
            Object result = cx.evaluateString(scope, script, label, 1, null);
            if (result instanceof Undefined) {
                return null;
            }
            // Wrapped Java objects, such as a bound $CURRDOC or a value a Java method returned,
            // come back as the original object.
            if (result instanceof Wrapper) {
                return ((Wrapper) result).unwrap();
            }
            return toJava(result);
        } finally {
            Context.exit();
        }
    }

    /**
     * 脚本返回的对象与数组转为 Map 与 List, 其中的字符串(如 ConsString)转为 String
     */
    private static Object toJava(Object value) {
        // Nested values are converted recursively, so ({a: ['x']}) becomes a LinkedHashMap whose
        // key "a" holds a List with the String "x".
        if (value instanceof NativeArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (NativeArray) value) {
                list.add(toJava(item));
            }
            return list;
        }
        // Keys become Strings through String.valueOf and keep the object's iteration order.
        if (value instanceof NativeObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((NativeObject) value).forEach((key, item) -> map.put(String.valueOf(key), toJava(item)));
            return map;
        }
        // A ConsString built by concatenation is a CharSequence but not a String, so it is
        // flattened. Numbers, booleans and other values pass through unchanged.
        return value instanceof CharSequence ? value.toString() : value;
    }

    /**
     * 编译应用各表单的字段与按钮脚本, 记录有语法错误的脚本
     */
    public static void preCompile(Application application) throws Exception {
        // One Context serves every compile. Compiled scripts are thrown away, so only syntax is
        // checked.
        Context cx = enter();
        try {
            for (Form form : new FormRunTimeServiceImpl().getFormsByApplication(application.getId())) {
                for (FormField field : form.getFields()) {
                    // A label such as "Form(name).field" names where a failing script lives.
                    // Fields that are not buttons pass null in the dispatcher slot.
                    compile(cx, "Form(" + form.getName() + ")." + field.getName(), field.getValidateScript(),
                            field.getValueScript(), field instanceof ButtonField ? ((ButtonField) field).getDispatcherUrl() : null);
                }
                for (Activity act : form.getActivities()) {
                    compile(cx, "Activity(" + act.getId() + ")." + act.getName(), act.getBeforeActionScript(),
                            act.getActionScript(), act.getAfterActionScript(), act.getRetractBeforeActionScript(),
                            act.getRetractAfterActionScript(), act.getDispatcherUrl(), act.getFileNameScript());
                }
            }
        } finally {
            Context.exit();
        }
    }

    private static void compile(Context cx, String label, String... scripts) {
        for (String script : scripts) {
            if (!StringUtil.isBlank(script)) {
                try {
                    cx.compileString(script, label, 1, null);
                } catch (EvaluatorException e) {
                    logger.error("脚本编译错误 {}: {}", label, e.getMessage());
                }
            }
        }
    }
}
