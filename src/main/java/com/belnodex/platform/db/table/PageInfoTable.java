/*
 * Describes the page_info table for a statement-based writer: bindValues copies one row's thirteen
 * values from a ContentValues into the positional parameters of a compiled SQLiteStatement,
 * getColumnList renders the matching column names as a parenthesised list, and getColumnCount
 * reports how many there are. The three only work together if the nth name in getColumnList is
 * bound at index n and the count equals the number of names. Construction goes through
 * TableSchema, which keeps the context and builds a DatabaseHelper on the pre-database path.
 */
package com.belnodex.platform.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteStatement;

@SuppressWarnings("unused")
public class PageInfoTable extends TableSchema{
		/**
		 * Each name serves both as the ContentValues key read in bindValues and as the SQL column
		 * name in getColumnList, so renaming one changes both.
		 */
		public static final String COLUMN_CONTENT_ETAG = "content_etag";
		public static final String COLUMN_RESOURCES_ETAG = "resources_etag";
		public static final String COLUMN_CONTENT_LAST_MODIFIED = "content_last_modified";
		public static final String COLUMN_RESOURCES_LAST_MODIFIED = "resources_last_modified";
		public static final String COLUMN_RESOURCES_URL = "resources_url";
		public static final String COLUMN_CONTENT_URL = "content_url";
		public static final String COLUMN_ID = "rowid";
		public static final String COLUMN_GROUP_ID = "group_id";
		public static final String COLUMN_PARENT_GROUP_ID = "parent_group_id";
		public static final String COLUMN_SECTION_ID = "section_id";
		public static final String COLUMN_PARENT_SECTION_ID = "parent_section_id";
		public static final String COLUMN_PAGE_ID = "page_id";
		public static final String COLUMN_PARENT_PAGE_ID = "parent_page_id";

		/**
		 * Constructor with context.
		 */
		public PageInfoTable(Context context) {
				super(context);
		}

		@Override
		public void bindValues(final SQLiteStatement statement, final ContentValues values) {
				// SQLiteStatement indexes start at 1. getAsString returns null for an absent key
				// and converts non-string values with toString. Null becomes an empty string, so a
				// row without page_id stores '' rather than SQL NULL.
				String id = values.getAsString(COLUMN_ID);
				statement.bindString(1, (id == null) ? "" : id);

				String groupId = values.getAsString(COLUMN_GROUP_ID);
				statement.bindString(2, (groupId == null) ? "" : groupId);

				String parentGroupId = values.getAsString(COLUMN_PARENT_GROUP_ID);
				statement.bindString(3, (parentGroupId == null) ? "" : parentGroupId);

				String sectionId = values.getAsString(COLUMN_SECTION_ID);
				statement.bindString(4, (sectionId == null) ? "" : sectionId);

				String parentSectionId = values.getAsString(COLUMN_PARENT_SECTION_ID);
				statement.bindString(5, (parentSectionId == null) ? "" : parentSectionId);

				String pageId = values.getAsString(COLUMN_PAGE_ID);
				statement.bindString(6, (pageId == null) ? "" : pageId);

				String parentPageId = values.getAsString(COLUMN_PARENT_PAGE_ID);
				statement.bindString(7, (parentPageId == null) ? "" : parentPageId);

				String contentUrl = values.getAsString(COLUMN_CONTENT_URL);
				// Indexes 8 to 13 follow the content group (URL, etag, last-modified), then the
				// resources group (etag, last-modified, URL). The two groups are not in the same
				// order, and getColumnList mirrors this exactly.
				statement.bindString(8, (contentUrl == null) ? "" : contentUrl);

				String contentEtag = values.getAsString(COLUMN_CONTENT_ETAG);
				statement.bindString(9, (contentEtag == null) ? "" : contentEtag);

				String contentLastModified = values.getAsString(COLUMN_CONTENT_LAST_MODIFIED);
				statement.bindString(10, (contentLastModified == null) ? "" : contentLastModified);

				String resourcesEtag = values.getAsString(COLUMN_RESOURCES_ETAG);
				statement.bindString(11, (resourcesEtag == null) ? "" : resourcesEtag);

				String resourcesLastModified = values.getAsString(COLUMN_RESOURCES_LAST_MODIFIED);
				statement.bindString(12, (resourcesLastModified == null) ? "" : resourcesLastModified);

				String resourcesUrl = values.getAsString(COLUMN_RESOURCES_URL);
				statement.bindString(13, (resourcesUrl == null) ? "" : resourcesUrl);
		}

		@Override
		public String getColumnList() {
			StringBuilder builder = new StringBuilder();
			// Produces "( rowid, group_id, ..., resources_url) ", with ", " between names, in the
			// same order as the bind indexes.
			builder.append("( ").append(COLUMN_ID)
							.append(", ").append(COLUMN_GROUP_ID)
							.append(", ").append(COLUMN_PARENT_GROUP_ID)
							.append(", ").append(COLUMN_SECTION_ID)
							.append(", ").append(COLUMN_PARENT_SECTION_ID)
							.append(", ").append(COLUMN_PAGE_ID)
							.append(", ").append(COLUMN_PARENT_PAGE_ID)
							.append(", ").append(COLUMN_CONTENT_URL)
							.append(", ").append(COLUMN_CONTENT_ETAG)
							.append(", ").append(COLUMN_CONTENT_LAST_MODIFIED)
							.append(", ").append(COLUMN_RESOURCES_ETAG)
							.append(", ").append(COLUMN_RESOURCES_LAST_MODIFIED)
							.append(", ").append(COLUMN_RESOURCES_URL)
							.append(") ");
			return builder.toString();
		}

		@Override
		public int getColumnCount() {
			// Must equal the number of names in getColumnList and the highest index bound, so
			// adding a column means changing all three methods.
			return 13;
		}

		public String getTableName() {
			return "page_info";
		}

}
