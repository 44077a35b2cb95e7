package com.garrebex.vlj_common.bean;

import com.garrebex.vlj_common.connection.bean.LevelResponse;

/**
 * One row of the level table: the server's level (id, name "Name-variant,order", content
 * version = column contents_version) plus the row id.
 */
public class Level extends LevelResponse {

    public long id;
}
