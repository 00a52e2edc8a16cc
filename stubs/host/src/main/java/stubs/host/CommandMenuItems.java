/*
 * Stand-in for the mail client's menus, which hold the plug-ins' commands as command contribution items: a
 * menu contribution factory, named as class="stubs.host.CommandMenuItems:ID=COMMAND,-,..." in a plug-in's
 * menuContribution, adding a CommandContributionItem of that id for each ID=COMMAND and a separator for "-".
 */
package stubs.host;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.ExtensionContributionFactory;
import org.eclipse.ui.menus.IContributionRoot;
import org.eclipse.ui.services.IServiceLocator;

public class CommandMenuItems extends ExtensionContributionFactory {
    private String[] entries;

    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
            throws CoreException {
        super.setInitializationData(config, propertyName, data);
        entries = ((String) data).split(",");
    }

    @Override
    public void createContributionItems(IServiceLocator locator, IContributionRoot root) {
        for (String entry : entries) {
            String[] item = entry.split("=");
            root.addContributionItem(item.length < 2 ? new Separator() : new CommandContributionItem(
                    new CommandContributionItemParameter(locator, item[0], item[1], CommandContributionItem.STYLE_PUSH)),
                    null);
        }
    }
}
