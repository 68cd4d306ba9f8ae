/*
 * An expression node that adds a mutable MQL schema slot to the base node. The slot starts as null
 * and is changed only through the setter. selfCopy builds a fresh node from the source content
 * when present, or else from the type and image; it does not set the schema itself.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Extended ELNode carrying an MQL schema
 */
public class MqlELNode extends ELNode implements ELNodeWithMqlSchema {

	private MqlSchema mqlSchema;

	public MqlELNode() {
		super();
	}

	public MqlELNode(DslContent content) {
		super(content);
	}

	public MqlELNode(ELNodeType type, String image) {
		super(type, image);
	}

	public MqlELNode(ELNodeType type) {
		super(type);
	}

	@Override
	public MqlSchema getMqlSchema() {
		return mqlSchema;
	}

	@Override
	public void setMqlSchema(MqlSchema mqlSchema) {
		this.mqlSchema = mqlSchema;
	}
	
	@Override
	protected ELNode selfCopy() {
		DslContent content = getDslContent();
		if (content!=null) {
			// Content is preferred when present; the node is rebuilt from its type and image only
			// when there is none.
			return new MqlELNode(content);
		}
		return new MqlELNode(getType(), getImage());
	}
	
}
