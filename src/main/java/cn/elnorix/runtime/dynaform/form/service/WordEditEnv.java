/*
 * Process-wide edit registry shared by all WordFieldRunTimeService calls; the concurrent map
 * allows reads and removals without an external lock.
 */
package cn.elnorix.runtime.dynaform.form.service;

import cn.elnorix.runtime.dynaform.form.ejb.WordFieldIsEdit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * word 文档 id 到其编辑者的登记表; WordFieldIsEditJob 定时清除过期的登记
 */
public class WordEditEnv {

    public static final Map<String, WordFieldIsEdit> wordFieldIsEdit = new ConcurrentHashMap<>();
}
