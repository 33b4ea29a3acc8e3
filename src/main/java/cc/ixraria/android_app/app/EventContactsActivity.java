package cc.ixraria.android_app.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Contact;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * The contacts kept for one entry. They live only on the device: the "contacts" preferences hold,
 * under the entry's resource_uri, one Contact JSON per line, which EventDetailActivity reads too.
 */
public class EventContactsActivity extends SuperActivity {
    @RequiredExtra
    String resource_uri;

    @InjectView
    Toolbar toolbar;
    @InjectView
    ListView contact_list;
    @InjectView
    View contact_add;

    SharedPreferences contactPrefs;
    List<Contact> contacts;
    ContactAdapter adapter;

    static class ContactViewHolder {
        @InjectView
        TextView name, phone;
        @InjectView
        View contact_dial, contact_sms, contact_more;
    }

    class ContactAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = ViewInjector.inflateView(EventContactsActivity.this, parent,
                        R.layout.activity_event_contacts_item, new ContactViewHolder());
            }
            ContactViewHolder holder = (ContactViewHolder) convertView.getTag();
            Contact contact = contacts.get(position);
            holder.name.setText(contact.name);
            holder.phone.setText(contact.phone);
            // The row offers call and SMS, its menu button edit and delete.
            convertView.setOnClickListener(new EventContactsMenuClickListener(EventContactsActivity.this, contact, true));
            holder.contact_more.setOnClickListener(new EventContactsMenuClickListener(EventContactsActivity.this, contact, false));
            holder.contact_dial.setOnClickListener(new EventContactsDialClickListener(EventContactsActivity.this, contact));
            holder.contact_sms.setOnClickListener(new EventContactsSmsClickListener(EventContactsActivity.this, contact));
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_contacts);
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);

        contactPrefs = getSharedPreferences("contacts", MODE_PRIVATE);
        contacts = Lists.newArrayList(Iterables.filter(
                Iterables.transform(Splitter.on('\n').split(contactPrefs.getString(resource_uri, "")),
                        new EventContactsContactParser(this)),
                new EventContactsNonNullFilter(this)));
        contact_list.setAdapter(adapter = new ContactAdapter());
        contact_add.setOnClickListener(new EventContactsAddClickListener(this));
    }

    /**
     * 0 and 1 are the contact_menu items (call, SMS), 2 and 3 the edit_or_delete items.
     */
    void onContactAction(Contact contact, int action) {
        switch (action) {
            case 0:
                startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + contact.phone)));
                break;
            case 1:
                startActivity(new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("smsto:" + contact.phone)));
                break;
            case 2:
                startActivityForResult(new Intent(this, EditContactActivity.class).putExtra("contact", contact), 0);
                break;
            case 3:
                contacts.remove(contact);
                saveContacts();
                break;
        }
    }

    /**
     * EditContactActivity hands back the name and phone, and the contact it was opened with (null
     * for a new one), which the edited contact replaces.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 0 || resultCode != RESULT_OK) {
            return;
        }
        Contact contact = new Contact();
        contact.name = data.getStringExtra("name");
        contact.phone = data.getStringExtra("phone");
        Contact old = data.getParcelableExtra("contact");
        int index = -1;
        if (old != null) {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).toString().equals(old.toString())) {
                    index = i;
                    break;
                }
            }
        }
        if (index >= 0) {
            contacts.set(index, contact);
        } else {
            contacts.add(contact);
        }
        saveContacts();
    }

    void saveContacts() {
        contactPrefs.edit().putString(resource_uri, Joiner.on('\n').join(contacts)).apply();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("EventContactsActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("EventContactsActivity");
    }
}
