/*
 * Drives per-session Rhino debugging: each session id maps to a Dim, the Debugger Rhino calls
 * back, and each script or function activation gets a Frame. The script thread pauses inside
 * Frame.suspend, waiting on the Dim monitor, while request threads steer it through setDebugModule
 * and actionPerformed and read state through info. attach must be called on the Context before the
 * script is compiled and run, since only then does Rhino report compilation and frames to the Dim.
 */
package cn.elnorix.runtime.macro.runner;

import cn.elnorix.common.auth.IUser;

import com.synefen.saas.core.logs.SysLogProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * 按会话调试 Rhino 脚本. 开启调试的会话运行脚本时 (见 attach), 在 debugger 语句处、
 * 请求 break 后的下一行或单步后暂停, 直到 actionPerformed 给出下一个操作或关闭调试.
 * 操作: break, go, step_into, step_over, step_out.
 */
public class DebugGui {

    /**
     * go is accepted, but no condition in onLineChange matches it, so after go the script runs
     * until a debugger statement or a break request.
     */
    private static final List<String> ACTIONS = Arrays.asList("break", "go", "step_into", "step_over", "step_out");

    /** 单步后等待脚本再次暂停或结束的最长毫秒数 */
    private static final long ACTION_WAIT = 2000;

    /**
     * Session states, created on demand by setDebugModule and viewDebugFrameInfo; isDebugModule,
     * actionPerformed and attach only look them up.
     */
    private static final Map<String, Dim> SESSIONS = new ConcurrentHashMap<>();

    public static boolean isDebugModule(String sessionId) {
        Dim dim = SESSIONS.get(sessionId);
        return dim != null && dim.debug;
    }

    public static DebugFrameInfo setDebugModule(boolean isDebug, String sessionId) {
        Dim dim = SESSIONS.computeIfAbsent(sessionId, Dim::new);
        synchronized (dim) {
            dim.debug = isDebug;
            // Turning debugging off also clears pending break and step requests and wakes a
            // suspended script; suspend then returns at once for the rest of the run.
            if (!isDebug) {
                dim.breakFlag = false;
                dim.stepMode = null;
                dim.current = null;
                dim.notifyAll();
            }
        }
        return dim.info(null);
    }

    /** 当前调试状态; sourceName 非空时返回该脚本的源码, 否则返回暂停处的源码 */
    public static DebugFrameInfo viewDebugFrameInfo(String sourceName, String sessionId) {
        return SESSIONS.computeIfAbsent(sessionId, Dim::new).info(sourceName);
    }

    public static DebugFrameInfo actionPerformed(String action, String sessionId) throws InterruptedException {
        Dim dim = SESSIONS.get(sessionId);
        if (dim == null || !dim.debug) {
            throw new IllegalStateException("未开启调试模式");
        }
        if (!ACTIONS.contains(action)) {
            throw new IllegalArgumentException("未知的调试操作: " + action);
        }
        synchronized (dim) {
            // break needs no pause: it only sets a flag that the next onLineChange honours, in any
            // frame.
            if ("break".equals(action)) {
                dim.breakFlag = true;
            } else if (dim.current == null) {
                throw new IllegalStateException("脚本没有暂停");
            } else {
                // The step is relative to the paused frame's depth; e.g. paused at depth 2,
                // step_over pauses again at depth 2 or less, step_out at depth 1.
                dim.stepMode = action;
                dim.stepDepth = dim.current.depth;
                // Clearing current ends the wait loop in suspend, letting the script thread
                // continue.
                dim.current = null;
                dim.notifyAll();
                long end = System.currentTimeMillis() + ACTION_WAIT;
                long rest;
                // wait releases the lock so the script can run; the loop ends when it pauses
                // again, finishes with depth 0, or two seconds pass.
                while (dim.current == null && dim.depth > 0 && (rest = end - System.currentTimeMillis()) > 0) {
                    dim.wait(rest);
                }
            }
        }
        return dim.info(null);
    }

    /**
     * 在该用户暂停处的作用域中运行表达式; 没有暂停时用其最近一次调试运行的脚本作用域
     */
    public static String evalExpr(String expr, String userId) {
        Dim dim = null;
        for (Dim d : SESSIONS.values()) {
            // The first session of this user is kept unless a later one is suspended; among
            // several suspended ones the last found wins.
            if (userId != null && userId.equals(d.userId) && (dim == null || d.current != null)) {
                dim = d;
            }
        }
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            Scriptable scope = null;
            if (dim != null) {
                Frame frame = dim.current;
                // Falls back to the scope of the last depth-1 entry, kept after the run ends.
                scope = frame != null ? frame.scope : dim.lastScope;
            }
            if (scope == null) {
                scope = cx.initStandardObjects();
            }
            return Context.toString(cx.evaluateString(scope, expr, "evalExpr", 1, null));
        } finally {
            Context.exit();
        }
    }

    /**
     * 脚本运行器在执行脚本前调用: 会话开启了调试时, 让该 Context 以解释方式运行并接入调试器;
     * scope 中 $USER 的用户为 evalExpr 所找的用户
     */
    public static void attach(Context cx, String sessionId, Scriptable scope) {
        Dim dim = SESSIONS.get(sessionId);
        if (dim != null && dim.debug) {
            // Only a wrapped Java IUser under $USER sets userId; otherwise the previous value
            // stays.
            Object user = scope.get("$USER", scope);
            if (user instanceof Wrapper && ((Wrapper) user).unwrap() instanceof IUser) {
                dim.userId = ((IUser) ((Wrapper) user).unwrap()).getId();
            }
            // Rhino calls debugger hooks only for interpreted code, so optimization is turned off
            // and debug info generated.
            cx.setOptimizationLevel(-1);
            cx.setGeneratingDebug(true);
            // The Dim becomes the Debugger for everything this Context compiles and runs from now
            // on.
            cx.setDebugger(dim, null);
        }
    }

    /** 在运行器的作用域中定义脚本的日志函数 println(message), 日志进入该会话的 DEBUG_SESSION */
    public static void bindPrintln(ScriptableObject scope, String sessionId) {
        ScriptableObject.putProperty(scope, "println", new LambdaFunction(scope, "println", 1, (cx, sc, thisObj, args) -> {
            // A missing argument logs an empty string; the function returns undefined.
            SysLogProvider.addMessage(sessionId, args.length > 0 ? Context.toString(args[0]) : "");
            return Undefined.instance;
        }));
    }

    static class Dim implements Debugger {
        final String sessionId;
        /**
         * Script text by top-level source name, filled as scripts compile; Frame names itself
         * after its top-level script so its name finds an entry here.
         */
        final Map<String, String> sources = new ConcurrentHashMap<>();
        /**
         * Volatile because isDebugModule, attach and evalExpr read these without the lock.
         */
        volatile boolean debug;
        volatile String userId;
        /**
         * Fields from here down are written only under this Dim's monitor.
         */
        boolean breakFlag;
        String stepMode;
        int stepDepth;
        /**
         * Count of active frames across nested calls; 0 means no script is running.
         */
        int depth;
        /**
         * Frame the script is paused in, or null when not paused.
         */
        Frame current;
        Scriptable lastScope;
        Map<String, String> variables;

        Dim(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source) {
            // Only top-level scripts are stored; their text already contains any nested functions.
            if (fnOrScript.isTopLevel() && source != null) {
                sources.put(String.valueOf(fnOrScript.getSourceName()), source);
            }
        }

        @Override
        public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript) {
            // A fresh Frame per activation, so each nested call tracks its own scope, line and
            // depth.
            return new Frame(this, fnOrScript);
        }

        synchronized DebugFrameInfo info(String sourceName) {
            DebugFrameInfo info = new DebugFrameInfo();
            info.setSessionId(sessionId);
            info.setDebug(debug);
            // Running and suspended derive from depth and current; line and variables are filled
            // only while suspended.
            info.setRunning(depth > 0);
            info.setSuspended(current != null);
            info.setBreakPending(breakFlag);
            String name = sourceName;
            if (current != null) {
                info.setLineNumber(current.line);
                info.setVariables(variables);
                if (name == null || name.isEmpty()) {
                    name = current.sourceName;
                }
            }
            info.setSourceName(name);
            info.setSource(name == null ? null : sources.get(name));
            return info;
        }
    }

    static class Frame implements DebugFrame {
        final Dim dim;
        final String sourceName;
        /**
         * Activation scope of this call, read for the variable snapshot and by evalExpr.
         */
        Scriptable scope;
        int line;
        int depth;

        Frame(Dim dim, DebuggableScript fnOrScript) {
            this.dim = dim;
            DebuggableScript top = fnOrScript;
            // Walks up to the outermost script so every function reports its script's source name.
            while (top.getParent() != null) {
                top = top.getParent();
            }
            this.sourceName = String.valueOf(top.getSourceName());
        }

        @Override
        public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
            synchronized (dim) {
                scope = activation;
                // Depth counts up across nested calls, e.g. the script at 1 calling a function
                // gives that frame 2.
                depth = ++dim.depth;
                if (depth == 1) {
                    dim.lastScope = activation;
                }
            }
        }

        @Override
        public void onLineChange(Context cx, int lineNumber) {
            // Stored before taking the lock; the synchronized block that follows publishes it to
            // info.
            line = lineNumber;
            synchronized (dim) {
                String mode = dim.stepMode;
                // step_into stops at any next line, step_over only at the same or a shallower
                // level, step_out only at a shallower one.
                if (dim.breakFlag || "step_into".equals(mode) || ("step_over".equals(mode) && depth <= dim.stepDepth)
                        || ("step_out".equals(mode) && depth < dim.stepDepth)) {
                    suspend();
                }
            }
        }

        @Override
        public void onDebuggerStatement(Context cx) {
            synchronized (dim) {
                // A debugger statement pauses whenever debugging is on, regardless of step mode.
                suspend();
            }
        }

        /**
         * Exceptions do not pause the script; Rhino still calls onExit with byThrow set.
         */
        @Override
        public void onExceptionThrown(Context cx, Throwable ex) {
        }

        @Override
        public void onExit(Context cx, boolean byThrow, Object resultOrException) {
            synchronized (dim) {
                if (--dim.depth <= 0) {
                    dim.depth = 0;
                    // A finished run drops any leftover step request so it cannot carry into the
                    // next run, and wakes actionPerformed waiting for the result.
                    dim.stepMode = null;
                    dim.notifyAll();
                }
            }
        }

        /** 在脚本线程中暂停, 持有 dim 的锁调用 */
        private void suspend() {
            if (!dim.debug) {
                return;
            }
            // Clearing both makes each break or step request pause once.
            dim.breakFlag = false;
            dim.stepMode = null;
            // Sorted snapshot of the activation's own ids with their string values; a value that
            // fails to convert shows as ?.
            Map<String, String> vars = new TreeMap<>();
            for (Object id : scope.getIds()) {
                try {
                    vars.put(String.valueOf(id), Context.toString(ScriptableObject.getProperty(scope, String.valueOf(id))));
                } catch (RuntimeException e) {
                    vars.put(String.valueOf(id), "?");
                }
            }
            dim.variables = vars;
            // Publishing current and notifying wakes actionPerformed waiting for this pause.
            dim.current = this;
            dim.notifyAll();
            try {
                // wait releases the lock; the loop ends when actionPerformed clears current or
                // debugging is turned off.
                while (dim.current == this && dim.debug) {
                    dim.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt resumes the script and restores the thread's interrupt flag.
                Thread.currentThread().interrupt();
            }
        }
    }
}
