/*
 * Builds a path expression out of name segments and bracketed predicates, stored as the node's
 * children in the order added. Segments must be HPATH or VARIABLE nodes, and each predicate is
 * kept under a ROOT node so getPredicates can find it by type. getPath writes the text form, and
 * getRange spans from the first child to the last.
 */
package org.talend.maplang.mql.parser.model;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.Messages;
import org.talend.maplang.mql.parser.MqlNodeVisitor;
import org.talend.maplang.mql.parser.MqlParserException;

public class HPathNodeWithPredicates extends ELNode {

	public HPathNodeWithPredicates(String image) {
		super(ELNodeType.EXTERNAL, image);
	}

	public void addPathNode(ELNode pathNode) {
		if (pathNode.getType() != ELNodeType.HPATH && pathNode.getType() != ELNodeType.VARIABLE) {
			throw new MqlParserException(Messages.getMessage("MqlParserError.invalidHPath", pathNode.getImage()));
		}
		addChild(pathNode);
	}

	public void addArrayPredicate(ELNode predicateNode) {
		ELNode node = predicateNode;
		// A predicate that is already a ROOT node is added as it is; any other is wrapped in a new
		// ROOT node first.
		if (predicateNode.getType() != ELNodeType.ROOT) {
			node = new ELNode(ELNodeType.ROOT);
			node.addChild(predicateNode);
		}
		addChild(node);
	}

	public List<ELNode> getPredicates() {
		return getChildren(ELNodeType.ROOT);
	}

	public int getPredicatesSize() {
		return getPredicates().size();
	}

	public boolean isSingleHPath() {
		return hasSingleChild();
	}

	public ELNode getSingleHPathNode() {
		return getChild(0);
	}

	public String getPath(Function<ELNode, String> predicateEvaluator) {
		StringBuilder buf = new StringBuilder();
		getPath(buf, (b, n) -> b.append(predicateEvaluator.apply(n)));
		return buf.toString();
	}

	public void getPath(StringBuilder buf, BiConsumer<StringBuilder, ELNode> predicateConsumer) {
		boolean first = true;
		for (ELNode child : getChildren()) {
			switch (child.getType()) {
			case HPATH:
			case VARIABLE:
			    // The dot is left out only before the first child; because first is also cleared
			    // after predicates, children a, [x], b give a[x].b when the consumer writes x.
			    if (!first) {
			        buf.append(".");
			    }
				buf.append(child.getImage());
				break;
			case ROOT:
				buf.append("[");
				predicateConsumer.accept(buf, child);
				buf.append("]");
				break;
			// Child types other than segments and ROOT write nothing.
			default:
			}
			first = false;
		}
	}

	@Override
	protected ELNode selfCopy() {
		// Only the image is carried into the new node.
		return new HPathNodeWithPredicates(getImage());
	}

	public void accept(MqlNodeVisitor visitor) {
		visitor.visitHPathNodeWithPredicates(this);
	}
	
	@Override
	public Range getRange() {
		List<ELNode> children = getChildren();
		if (children.size() > 0) {
			Location begin = children.get(0).getRange().getBeginLocation();
			Location end = null;
			ELNode lastChild = children.get(children.size() - 1);
			// A trailing predicate ends where its wrapped expression ends, taken from the ROOT
			// node's first child; with no children the range is null.
			if (ELNodeType.ROOT.equals(lastChild.getType())) {
				end = lastChild.getChild(0).getRange().getEndLocation();
			} else {
				end = lastChild.getRange().getEndLocation();
			}
			return new Range(begin, end);
		}
		return null;
	}

}
