package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * A path node (e.g. <code>r.name</code>) that keeps the MQL schema inferred for the path, so that
 * its value is read with that schema.
 */
public class HPathNode extends MqlELNode {

	/**
	 * Always an HPATH node whose image is the path text, e.g. r.name.
	 */
	public HPathNode(String image) {
		super(ELNodeType.HPATH, image);
	}

	/**
	 * The copy keeps only the image; the schema is set again when the copy is checked.
	 */
	@Override
	protected ELNode selfCopy() {
		return new HPathNode(getImage());
	}
}
