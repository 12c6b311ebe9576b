/*
 * Opens a wizard that creates a new server node for the selected metadata node, and always uses a
 * CassandraWizard. It finds the server level from the technology that owns the node's level.
 */
package com.zenriza.addons.rdbms.cassandra.action;

import com.zenriza.addons.rdbms.cassandra.reverse.Reverser;
import com.zenriza.addons.rdbms.cassandra.wizard.CassandraWizard;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IExecute;
import com.stambia.md.custom.exception.ExecuteException;
import com.stambia.md.presentation.custom.WizardAction;
import com.stambia.tech.Level;
import com.stambia.tech.Tech;

import java.util.Map;

public class ODBCWizardAction implements IExecute {

	@Override
	public Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException {
		MdNode contentMdNode = (MdNode) object;
		
		// The node's level must sit directly inside a Tech, or the cast fails. The server level is
		// looked up with Reverser.SERVER_DEFTYPE.
		Level newNodeLvl = ((Tech) contentMdNode.getLevel().eContainer()).getLevel(Reverser.SERVER_DEFTYPE);
        WizardAction wizardAction = new WizardAction(newNodeLvl) {

            @Override
            protected MdWizard createWizard(Level lvl) throws Exception {
                return new CassandraWizard();
            }

        };

        // The selected node is set as the child before run(), so the wizard works against it. The
        // method itself always returns null.
        wizardAction.setChild(contentMdNode);
        wizardAction.run();
		
		return null;
	}

}
