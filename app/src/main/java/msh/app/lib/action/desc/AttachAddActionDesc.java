/*
 * Describes an add-attachment action by a single file path. That path is also the descriptor's
 * display value, shown beside the fixed name "Add Attachment". clone copies it through the copy
 * constructor.
 */
package msh.app.lib.action.desc;

import msh.app.lib.req.iface.IDescDisplayable;
import msh.lib.base.iface.IContext;

public class AttachAddActionDesc extends ActionDescAdapter implements IDescDisplayable
{
	private static final long serialVersionUID = 7514129500841808206L;
	private String filePath = null;	
	
	public AttachAddActionDesc() {
		super();
	}
	
	public AttachAddActionDesc(String path) {
		filePath = path;
	}

	/**
	 * Copies only the path; the superclass part starts from its default constructor.
	 */
	public AttachAddActionDesc(AttachAddActionDesc oth) 
	{
		filePath = oth.getFilePath();
	}
	
	@Override
	public AttachAddActionDesc clone() throws CloneNotSupportedException
	{
		return new AttachAddActionDesc(this);
	}
	
	@Override
	public String getActionName() {
		return "Add Attachment";
	}
	
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public String getDisplayName() {
	    return this.getActionName();
	}
	
	@Override
	public String getDisplayValue(IContext context) {
		return this.getFilePath();
	}
}
