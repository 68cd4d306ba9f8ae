/*
 * Node factory that makes parsing produce MQL node classes. Generic creation returns MqlELNode. An
 * HPATH type given with an image yields an HPathNode. Requests for query, predicate-path and
 * parameterized-with-call node classes are mapped to MQL subclasses; any other class request goes
 * to the default factory.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.DefaultELNodeFactory;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.model.BaseQueryELNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.ParameterizedWithCallNode;

public class MqlELNodeFactory extends DefaultELNodeFactory {

	@Override
	public ELNode create() {
		return new MqlELNode();
	}

	@Override
	public ELNode create(DslContent content) {
		return new MqlELNode(content);
	}

	@Override
	public ELNode create(ELNodeType type) {
		return new MqlELNode(type);
	}

	@Override
	public ELNode create(ELNodeType type, String image) {
		// Only this overload special-cases HPATH; create(type) without an image still returns a
		// plain MqlELNode.
		if (type==ELNodeType.HPATH) {
			return new HPathNode(image);
		} 
		return new MqlELNode(type, image);
	}

	@Override
	public <T extends ELNode> T create(ELNodeType type, String image, Class<T> nodeClass) {
		// The tests run in order and each matches the named base class or any subclass of it, so a
		// requested class fitting several groups gets the first match. For example, any
		// BaseQueryELNode subtype becomes a SubQueryELNode.
		if (BaseQueryELNode.class.isAssignableFrom(nodeClass)) {
			return (T) new SubQueryELNode(image);
		}
		if (HPathNodeWithPredicates.class.isAssignableFrom(nodeClass)) {
			return (T) new MqlHPathNodeWithPredicates(image);
		}
		if (ParameterizedWithCallNode.class.isAssignableFrom(nodeClass)) {
			return (T) new MqlParameterizedWithCallNode(image);
		}
		// Classes outside the three groups are built by the default factory and are not
		// MQL-specific.
		return super.create(type, image, nodeClass);
	}

}
