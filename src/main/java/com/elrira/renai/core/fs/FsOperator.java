/*
 * Abstract contract for chunked file storage, where save returns the business id the content is
 * stored under. query reads one file by that id or all files of a module, and delete removes files
 * by id or by module, with the client passed to subclasses.
 */
package com.elrira.renai.core.fs;

import com.elrira.renai.RenaiClient;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public abstract class FsOperator {

    protected final RenaiClient renaiClient;

    public FsOperator(RenaiClient renaiClient) {
        this.renaiClient = renaiClient;
    }

    public abstract long save(String module, Map<String, Object> metadata, byte[] content);
    public abstract long save(String module, byte[] content);
    public abstract RenaiFile query(long id);
    public abstract List<RenaiFile> query(String module);
    public abstract boolean delete(long id);
    public abstract int delete(String module);

}
