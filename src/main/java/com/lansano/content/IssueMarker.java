/*
 * Empty marker type; Issue.load takes one as its marker argument.
 */
package com.lansano.content;

public interface IssueMarker {
	
}
