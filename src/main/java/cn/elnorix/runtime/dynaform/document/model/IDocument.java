/*
 * Read view of a document: its ids, form, application, domain, flow state, parent, version
 * counter, and field items that can be found by name or listed.
 */
package cn.elnorix.runtime.dynaform.document.model;

import cn.elnorix.runtime.dynaform.document.ejb.Item;

import java.util.Collection;

/**
 * 文档
 */
public interface IDocument {

    String getId();

    String getFormid();

    String getFormname();

    String getApplicationid();

    String getDomainid();

    String getStateid();

    String getParent();

    int getVersions();

    Item findItem(String name);

    Collection<Item> getItems();
}
