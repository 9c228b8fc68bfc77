package cn.elnorix.common.util.cache;

public interface IMyElement {

    Object getValue();

    Object getKey();
}
