package net.zalsalio.simple.support.library;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.List;

import net.zalsalio.simple.support.library.anotations.Layout;
import net.zalsalio.simple.support.library.anotations.Root;
import net.zalsalio.simple.support.library.anotations.WithToolbar;
import net.zalsalio.simple.support.library.exceptions.NoLayoutException;
import net.zalsalio.simple.support.library.inflation.InflateHelper;
import net.zalsalio.tasks.Tasks;

/**
 * An activity built from its annotations: the {@link Layout} (or getLayoutId()), the {@link Root}
 * view, the bound views and click handlers, the toolbar of {@link WithToolbar}, and local
 * receivers registered for the activity's life. Its tasks are forfeited when it is destroyed.
 */
public class SupportActivity extends AppCompatActivity {
    private View root;
    private List<BroadcastReceiver> receivers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Root rootId = getClass().getAnnotation(Root.class);
        root = findViewById(rootId == null ? android.R.id.content : rootId.value());
        InflateHelper.injectViewsAndFragments(this, getWindow().getDecorView(), null, getClass());
        WithToolbar withToolbar = getClass().getAnnotation(WithToolbar.class);
        if (withToolbar != null) {
            initToolbar((Toolbar) findViewById(withToolbar.id()));
        }
        receivers = InflateHelper.registerLocalReceivers(this, this);
    }

    @Override
    protected void onDestroy() {
        InflateHelper.unregisterLocalReceivers(this, receivers);
        Tasks.forfeitAllFor(this);
        super.onDestroy();
    }

    public int getLayoutId() {
        Layout layout = getClass().getAnnotation(Layout.class);
        if (layout == null) {
            throw new NoLayoutException();
        }
        return layout.value();
    }

    public View getRoot() {
        return root;
    }

    public void initToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
