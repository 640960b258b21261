/*
 * Robolectric tests for the member screens under the More tab's 会员 row: the member list, member
 * types for the administrator, and the top-up and change-card web pages. Helpers build the user's
 * path. fromMore starts MainActivity, sets printCount to 1 and taps a row. tap clicks a view and
 * returns the activity that click started. rows waits until the RecyclerView has bound rows, then
 * collects one text per row. Before each test the StandIns are started and reset, so every screen
 * loads only the StandIns.store() data that the test itself adds to. Tests that point domain at an
 * unreachable host restore "shop.example", because later URL assertions expect that host.
 */
package cn.zenvoria.gpsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.zenvoria.gpsy.adapter.MemberInfoAdapter;
import cn.zenvoria.gpsy.adapter.MemberTypeAdapter;
import cn.zenvoria.gpsy.model.MemTypeItem;
import cn.zenvoria.gpsy.model.Member;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Rec;
import stubs.StandIns;

/** Members: 更多 → 会员 → member list, member types (admin), top-up and change-card pages. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {

    @Before
    public void standIns() {
        // start before reset; any addMember or memberTypes change made in a test lasts only until
        // the next test's reset.
        StandIns.start();
        StandIns.reset();
    }

    /** The screen of a More-tab row, opened in cloud mode as a user does. */
    static <T extends Activity> T fromMore(int rowId) {
        MainActivity main = TestSupport.startMain();
        // Set after MainActivity starts and before the tab opens, so both the More tab and the
        // row's screen read printCount 1.
        MainApplication.getInstance().printCount = 1;
        return tap(TestSupport.openTab(main, R.id.id_tab_gengduo), rowId);
    }

    static MemberActivity memberHub() {
        return fromMore(R.id.gengduo_lr_member);
    }

    static <T extends Activity> T tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return TestSupport.next(screen);
    }

    /**
     * Opens a list from its row while the server can't be reached; its first load fails with the
     * given text, a pull to refresh then stops its spinner, and the app points at the stand-in again.
     */
    static <T extends Activity> T failedFirstLoad(Activity hub, int rowId, String failure) {
        // The .invalid top-level domain never resolves, so the first request fails at once without
        // reaching any network.
        MainApplication.getInstance().domain = "unreachable.invalid";
        T list = tap(hub, rowId);
        // Waiting for the screen's own failure text proves the failed load finished before the
        // refresh starts.
        TestSupport.waitUntil(() -> failure.equals(TestSupport.toast()));
        ((SwipeRefreshLayout.OnRefreshListener) list).onRefresh();
        SwipeRefreshLayout spinner = list.findViewById(R.id.refreshLayout);
        TestSupport.waitUntil(() -> !spinner.isRefreshing());
        // Restored before returning, so the caller's next loads and URL assertions reach the
        // shop.example host.
        MainApplication.getInstance().domain = "shop.example";
        return list;
    }

    /** The texts of one view id in the list's rows, once the list shows rows. */
    static List<String> rows(Activity screen, int textId) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The wait needs at least two bound children, so a list that shows only one row keeps the
        // poll running.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 1);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            // Rows without this view id are skipped instead of failing, so mixed row layouts are
            // allowed.
            if (t != null) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void memberListOpensTheTappedMembersFormAndReloadsAfterASave() {
        MemInfoActivity list = tap(memberHub(), R.id.member_lr_member);
        assertEquals("张三", rows(list, R.id.item_mem_name).get(0));
        assertEquals("8001", rows(list, R.id.item_mem_card).get(0));

        RecyclerView rv = list.findViewById(R.id.recyclerView);
        ((View) rv.getChildAt(1).findViewById(R.id.item_mem_name).getParent()).performClick();
        MemViewActivity form = TestSupport.next(list);
        // The URL is built from the domain, the seed shopId 10000000000 and the member's id.
        assertEquals("https://www.shop.example/Shops/APP/MemInfo/0?shopId=10000000000&pid=2",
                shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl());

        // The member is added before the form reports OK, so the reload that the returned result
        // triggers already includes it.
        StandIns.store().addMember("8100", "新会员", 0, 0, "000000", 0);
        TestSupport.webViewResult(form.findViewById(R.id.webView), "OK");
        TestSupport.returnResult(list, form);
        // rows is re-read on every poll, so the wait ends as soon as the reloaded list shows the
        // new name.
        TestSupport.waitUntil(() -> rows(list, R.id.item_mem_name).contains("新会员"));
    }

    /** Scrolls the list to its end as a finger does, so the screen asks for the next page. */
    static void scrollToEnd(RecyclerView list) {
        // The smooth scroll runs as an animation on the paused main looper; idling 3 seconds lets
        // it finish and fire the scroll-state callbacks that ask for the next page.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Brings the list's end into view, then stops a scroll there `times` times before any reply comes in. */
    static void stopAtEnd(RecyclerView list, int times) {
        // Jump to the end without animation, then idle so layout settles before the short scrolls
        // start.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < times; i++) {
            // Each smoothScrollBy and stopScroll pair ends a scroll at the list's end, so `times`
            // pairs give repeated next-page triggers before the first reply.
            list.smoothScrollBy(0, 10);
            list.stopScroll();
        }
    }

    /** Lets the replies still on their way come in, and the screen's delayed steps run. */
    static void settle() {
        try {
            // A real sleep lets the network threads deliver their replies; idleFor then runs the
            // main-looper posts and delayed steps up to one second.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void memberListRefreshesAfterAFailedLoadAndOpensTheRowTappedAfterQuickTyping() {
        MemberActivity hub = memberHub();
        // The first list fails to load, then the user pulls to refresh.
        MemInfoActivity list = failedFirstLoad(hub, R.id.member_lr_member, "获取会员信息失败");

        // Two letters typed before the first one's list arrives.
        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.tl_head)).getMenu()
                .findItem(R.id.menu_search1).getActionView();
        // The query is set and cleared back to back, so two searches are in flight and their
        // replies may arrive in either order.
        search.setQuery("李", false);
        search.setQuery("", false);
        settle();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // Whichever reply wins, the tapped first row must open its own member: the first name 张三
        // gives pid=1, any other gives pid=2.
        String first = rows(list, R.id.item_mem_name).get(0);
        ((View) rv.getChildAt(0).findViewById(R.id.item_mem_name).getParent()).performClick();
        MemViewActivity form = TestSupport.next(list);
        assertTrue(shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl()
                .endsWith(first.equals("张三") ? "&pid=1" : "&pid=2"));

        // A row rebound from a member to the placeholder loses the member's click.
        MemberInfoAdapter adapter = new MemberInfoAdapter(new ArrayList<>(List.of(new Member("2", "李四", "8002"),
                new Member("0", "未发现会员信息", ""))), list, false);
        // The adapter is built directly, so the click listener can be checked on one holder bound
        // first to a member and then to the placeholder with id "0".
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(rv, 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertTrue(!((View) row.itemView.findViewById(R.id.item_mem_name).getParent()).hasOnClickListeners());
    }

    @Test
    public void listPagesByOffsetTwentyRowsAtATimeSearchesAndRefreshes() {
        // Adds 21 members (i from 10 to 30). The first page then holds 21 items and the next page
        // raises the count to 26, with pageIndex set to 20, the row offset of that page.
        for (int i = 10; i < 31; i++) {
            StandIns.store().addMember("90" + i, "会员" + i, 0, 0, "000000", 0);
        }
        MemInfoActivity list = tap(memberHub(), R.id.member_lr_member);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // Called only to wait until the first page is bound.
        rows(list, R.id.item_mem_name);
        assertEquals(21, rv.getAdapter().getItemCount());
        scrollToEnd(rv);
        TestSupport.waitUntil(() -> rv.getAdapter().getItemCount() == 26);
        assertEquals(20, MainApplication.getInstance().pageIndex);

        Toolbar bar = list.findViewById(R.id.tl_head);
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.menu_search1).getActionView();
        search.setQuery("李", false);
        // The search for 李 leaves two items, and the first one is 李四.
        TestSupport.waitUntil(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("李四", rows(list, R.id.item_mem_name).get(0));

        StandIns.store().addMember("8200", "李五", 0, 0, "000000", 0);
        // 李五 is added after the search; the refresh must keep the 李 query, because the count goes
        // from 2 to 3 rather than back to the full list.
        list.onRefresh();
        TestSupport.waitUntil(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals("李五", rows(list, R.id.item_mem_name).get(1));
    }

    @Test
    public void memberTypesAreForTheAdministratorOnly() {
        MemberActivity hub = memberHub();
        // "0001" is not the administrator, so the row only toasts and starts nothing; "0000" opens
        // the types.
        MainApplication.getInstance().userId = "0001";
        hub.findViewById(R.id.member_lr_hyType).performClick();
        assertEquals("只有管理员有权使用此功能", TestSupport.toast());
        assertEquals(null, shadowOf(hub).getNextStartedActivity());

        MainApplication.getInstance().userId = "0000";
        MemTypeActivity types = tap(hub, R.id.member_lr_hyType);
        assertEquals("金卡会员", rows(types, R.id.item_mem_type_name).get(1));
        RecyclerView rv = types.findViewById(R.id.recyclerView);
        ((View) rv.getChildAt(1).findViewById(R.id.item_mem_type_name).getParent()).performClick();
        MemViewActivity form = TestSupport.next(types);
        assertEquals("https://www.shop.example/Shops/APP/MemTypeInfo/0?shopId=10000000000&pid=2",
                shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void memberTypesRefreshAfterAFailedLoadAndAppendAPageOnce() {
        // Adds 25 member types with ids 10 to 34, enough for more than one page.
        for (int i = 10; i < 35; i++) {
            Rec.MemberType t = new Rec.MemberType();
            t.id = i;
            t.name = "类型" + i;
            StandIns.store().memberTypes.put(i, t);
        }
        MemberActivity hub = memberHub();
        MainApplication.getInstance().userId = "0000";
        // The first list fails to load, then the user pulls to refresh.
        MemTypeActivity types = failedFirstLoad(hub, R.id.member_lr_hyType, "获取会员类型失败");
        // A second refresh after the one inside failedFirstLoad; the list must still end up with a
        // single copy of each type.
        types.onRefresh();
        RecyclerView rv = types.findViewById(R.id.recyclerView);
        rows(types, R.id.item_mem_type_name);
        // Read after the load, so the size includes both seeded and added types; the full list
        // shows all + 1 items.
        int all = StandIns.store().memberTypes.size();
        // Two stops at the end before any reply could append the same page twice; settle then lets
        // late replies in, and the count must still be all + 1.
        stopAtEnd(rv, 2);
        TestSupport.waitUntil(() -> rv.getAdapter().getItemCount() == all + 1);
        settle();
        assertEquals(all + 1, rv.getAdapter().getItemCount());

        // The same rebind check as for members: the placeholder with id "0" must leave the row
        // without a click listener.
        MemberTypeAdapter adapter = new MemberTypeAdapter(new ArrayList<>(List.of(new MemTypeItem("2", "金卡会员"),
                new MemTypeItem("0", "未发现会员类型信息"))), types, false);
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(rv, 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertTrue(!((View) row.itemView.findViewById(R.id.item_mem_type_name).getParent()).hasOnClickListeners());
    }

    @Test
    public void topUpAndChangeCardOpenTheirPages() {
        MemberActivity hub = memberHub();
        // The top-up and change-card URLs carry only shopId and no pid.
        CountViewActivity topUp = tap(hub, R.id.member_lr_cunkuan);
        assertEquals("https://www.shop.example/Shops/APP/MemChongzhi/0?shopId=10000000000",
                shadowOf((WebView) topUp.findViewById(R.id.webView)).getLastLoadedUrl());
        CountViewActivity card = tap(hub, R.id.member_lr_hyCard);
        assertEquals("https://www.shop.example/Shops/APP/MemChangeCard/0?shopId=10000000000",
                shadowOf((WebView) card.findViewById(R.id.webView)).getLastLoadedUrl());
        // An "OK" result from the page closes the change-card screen.
        TestSupport.webViewResult(card.findViewById(R.id.webView), "OK");
        assertTrue(card.isFinishing());
    }
}
