/*
 * Stores byte content in the renai_file_system table by cutting it into chunks of at most 15 MiB.
 * Each chunk is written as its own row that shares one generated business id and carries a seq
 * number. save takes an id from the client's id operator, splits the content, and inserts every
 * chunk in one transaction. query reads the rows through FileRowMapper, and mergeContent joins
 * them in seq order into one RenaiFile. Both deletes match on the business id or module column, so
 * they remove all chunk rows of the matched files at once.
 */
package com.elrira.renai.core.fs;

import com.elrira.renai.common.RenaiUtil;
import com.elrira.renai.core.id.RenaiIdSpec;
import com.elrira.renai.core.instance.DefaultRenaiClient;
import com.elrira.renai.enums.TimePattern;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.support.TransactionTemplate;

public class DefaultFsOperator extends FsOperator{

    /**
     * 15 MiB, the largest byte count placed in one row's content column.
     */
    private static final int SPLIT_SIZE = 15 * 1024 * 1024;
    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactionTemplate;

    public DefaultFsOperator(DefaultRenaiClient renaiClient) {
        super(renaiClient);
        this.jdbcTemplate = renaiClient.getJdbcTemplate();
        this.transactionTemplate = renaiClient.getTransactionTemplate();
    }

    @Override
    public long save(String module, Map<String, Object> metadata, byte[] content) {
        assert StringUtils.isNotBlank(module) && content != null;
        // A null map is replaced by an empty one before serialization, and the resulting string is
        // stored unchanged on every chunk row.
        if(metadata == null){metadata = new HashMap<>();}
        RenaiFile renaiFile = new RenaiFile(module, metadata, content);
        List<RenaiFile> fileList = splitContent(renaiFile);
        // The id is taken before the transaction starts, so a rolled-back insert still consumes
        // it. Empty content yields no chunks, so no rows are written and query on the returned id
        // gives null.
        long businessId = generateId();
        String metadataStr = RenaiUtil.string(metadata);
        transactionTemplate.execute(action -> {
            String sql = "INSERT INTO renai_file_system(module, business_id, seq, metadata, content) VALUES(?, ?, ?, ?, ?)";
            for(RenaiFile file : fileList){
                // Chunks are inserted on this thread, inside the transaction, each as its own row
                // with its seq. A failed insert throws out of execute, which rolls back the chunks
                // before it, and out of save.
                jdbcTemplate.update(sql, module, businessId, file.getSeq(), metadataStr, file.getContent());
            }
            return null;
        });
        return businessId;
    }

    @Override
    public long save(String module, byte[] content) {
        return save(module, null, content);
    }

    private long generateId(){
        // File ids use the "RenaiFS" prefix with TimePattern.EPOCHM and at least five sequence
        // digits, assembled by RenaiIdSpec.returnId.
        RenaiIdSpec idSpec = new RenaiIdSpec("RenaiFS", TimePattern.EPOCHM, 5);
        return renaiClient.id().generate(idSpec);
    }

    // Splits the content into chunks of at most SPLIT_SIZE bytes, numbered by seq
    private List<RenaiFile> splitContent(RenaiFile renaiFile){
        byte[] content = renaiFile.getContent();
        List<RenaiFile> fileList = new ArrayList<>();
        int len = content.length;
        int size = SPLIT_SIZE, seq = 0;
        // The loop runs only while the previous chunk was full. For example, 40 MiB gives chunks
        // of 15, 15 and 10 MiB with seq 0, 1 and 2, and the loop stops after the short one.
        // Exactly 30 MiB gives two full chunks, then size becomes 0 and the break ends the loop.
        for(int i = 0; size == SPLIT_SIZE; ){
            size = Math.min(len - i, SPLIT_SIZE);
            if(size <= 0){
                break;
            }
            byte[] cur = new byte[size];
            System.arraycopy(content, i, cur, 0, cur.length);
            RenaiFile newFile = renaiFile.copy(cur);
            newFile.setSeq(seq++);
            fileList.add(newFile);
            i += SPLIT_SIZE;
        }
        return fileList;
    }

    private RenaiFile mergeContent(List<RenaiFile> fileList){
        if(CollectionUtils.isEmpty(fileList)){return null;}
        // The query has no ORDER BY, so chunks are sorted by seq before their bytes are
        // concatenated.
        fileList = fileList.stream().sorted(Comparator.comparing(RenaiFile::getSeq)).toList();
        int len = fileList.stream().mapToInt(f -> f.getContent().length).sum();
        byte[] content = new byte[len];
        int i = 0;
        for(RenaiFile file : fileList){
            System.arraycopy(file.getContent(), 0, content, i, file.getContent().length);
            i += file.getContent().length;
        }
        // Fields other than content come from the lowest-seq chunk through copy.
        return fileList.get(0).copy(content);
    }

    @Override
    public RenaiFile query(long id) {
        String sql = "SELECT * FROM renai_file_system WHERE business_id = ?";
        // A business id with no rows gives an empty list, which mergeContent turns into null.
        List<RenaiFile> files = jdbcTemplate.query(sql, new FileRowMapper(), id);
        return mergeContent(files);
    }

    @Override
    public List<RenaiFile> query(String module) {
        assert StringUtils.isNotBlank(module);
        String sql = "SELECT * FROM renai_file_system WHERE module = ?";
        List<RenaiFile> files = jdbcTemplate.query(sql, new FileRowMapper(), module);
        // Rows from all files in the module are grouped by business id, and each group is merged
        // separately. The order of the returned files follows the grouping map, not seq or insert
        // order.
        return files.stream()
                .collect(Collectors.groupingBy(RenaiFile::getBusinessId))
                .values().stream()
                .map(this::mergeContent)
                .toList();
    }

    @Override
    public boolean delete(long id) {
        String sql = "DELETE FROM renai_file_system WHERE business_id = ?";
        // Returns true when at least one chunk row was removed.
        return jdbcTemplate.update(sql, id) > 0;
    }

    @Override
    public int delete(String module) {
        assert StringUtils.isNotBlank(module);
        String sql = "DELETE FROM renai_file_system WHERE module = ?";
        // The count is of chunk rows, not files, so a file stored as three chunks adds 3.
        return jdbcTemplate.update(sql, module);
    }

    public static class FileRowMapper implements RowMapper<RenaiFile> {
        @Override
        public RenaiFile mapRow(ResultSet rs, int rowNum) throws SQLException {
            RenaiFile renaiFile = new RenaiFile();
            renaiFile.setId(rs.getLong("id"));
            renaiFile.setModule(rs.getString("module"));
            renaiFile.setBusinessId(rs.getLong("business_id"));
            renaiFile.setSeq(rs.getInt("seq"));
            String metadata = rs.getString("metadata");
            // Blank metadata leaves the field unset; otherwise the stored string is parsed back
            // into a Map.
            if(StringUtils.isNotBlank(metadata)){
                renaiFile.setMetadata(RenaiUtil.parse(metadata, Map.class));
            }
            renaiFile.setContent(rs.getBytes("content"));
            renaiFile.setCreateTime(rs.getTimestamp("create_time"));
            return renaiFile;
        }
    }

}
