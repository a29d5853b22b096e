/*
 * Gives a menu item a submenu of share templates instead of a custom view. The submenu is rebuilt
 * from the template list each time it is about to open. Each entry's item id is the template's
 * index in that list, and every entry shares one click listener, which can use getItemId to find
 * the chosen template.
 */
package com.bravara.dvblink_android;

import android.content.Context;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.bravara.dvblink_common.ShareTemplate;
import com.bravara.dvblink_common.ShareTemplateList;

public class ShareTemplateActionProvider extends ActionProvider{

    Context context_;
    ShareTemplateList share_templates_;
    MenuItem.OnMenuItemClickListener listener_;

    public ShareTemplateActionProvider(Context context, MenuItem.OnMenuItemClickListener listener, ShareTemplateList share_templates) {
        super(context);
        context_ = context;
        listener_ = listener;
        share_templates_ = share_templates;
    }

    @Override
    public View onCreateActionView() {
        // No custom view, so the item shows as a plain menu entry that opens the submenu.
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Clearing first keeps entries from piling up when the submenu is prepared again.
        subMenu.clear();
        for (ShareTemplate st : share_templates_.list())
        {
            MenuItem menuItem = subMenu.add(Menu.NONE /*groupId*/,
                    share_templates_.list().indexOf(st)  /*itemId*/, Menu.FIRST /*order*/, st.Name);
            menuItem.setOnMenuItemClickListener(listener_);
        }
    }
}
