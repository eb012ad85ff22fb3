package ru.drasazo.ordermachine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;

import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.Action;
import ru.drasazo.ordermachine.enums.OrderStatus;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.model.ExternalDelivery;
import ru.drasazo.ordermachine.model.Message;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.model.User;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserRulesTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registers the account, with password "secret", under the login that the helpers below
        // pass to setCurrentUser.
        AccountManager.get(context).addAccountExplicitly(new Account("u@example.com", "ru.drasazo.ordermachine"), "secret", null);
    }

    private static User parse(String accountType, String staff) {
        return ApiDeserializer.userFromJson(JsonParser.parseString("{\"api_user\":{\"id\":1,\"login\":\"u@example.com\","
                + "\"avatar\":{\"medium_square\":null},\"account\":{\"id\":7,\"type\":\"" + accountType + "\"}}," + staff + "}"));
    }

    @Test
    public void theRoleComesFromTheAccountKind() {
        // The account id 7 selects the staff entry with id 7, so that entry gives manager and the
        // admin entry with id 3 is ignored.
        assertEquals(UserType.manager, parse("staff_member",
                "\"staff_members\":[{\"id\":3,\"role\":\"admin\",\"organization_id\":1},{\"id\":7,\"role\":\"manager\",\"organization_id\":2}]").getAccountType());
        assertEquals(UserType.logist, parse("logistics_staff",
                "\"logistics_staffs\":[{\"id\":7,\"role\":\"logist\",\"organization_id\":2}]").getAccountType());
        // An empty role together with a logistics_center_id gives manager_logist.
        assertEquals(UserType.manager_logist, parse("logistics_staff",
                "\"logistics_staffs\":[{\"id\":7,\"role\":\"\",\"logistics_center_id\":9}]").getAccountType());
        // A logist entry with neither organization_id nor logistics_center_id makes the whole
        // parse return null, not a user without a role.
        assertNull(parse("logistics_staff", "\"logistics_staffs\":[{\"id\":7,\"role\":\"logist\"}]"));
        // An explicit null organization_id is accepted when a logistics_center_id is present.
        assertEquals(UserType.logist, parse("logistics_staff",
                "\"logistics_staffs\":[{\"id\":7,\"role\":\"logist\",\"organization_id\":null,\"logistics_center_id\":9}]").getAccountType());
        // A courier with a null avatar and no login still parses.
        assertEquals(UserType.courier, ApiDeserializer.userFromJson(JsonParser.parseString("{\"api_user\":{\"id\":1,"
                + "\"avatar\":null,\"account\":{\"id\":7,\"type\":\"courier\"}}}")).getAccountType());
        // When no staff entry has id 7, a user is still returned, but its role is null.
        assertNull(parse("staff_member", "\"staff_members\":[{\"id\":8,\"role\":\"admin\",\"organization_id\":1}]").getAccountType());
        assertEquals(UserType.courier, parse("courier", "\"x\":0").getAccountType());
        // Without a staff list, the account type courier gives courier and client gives a null
        // role.
        assertNull(parse("client", "\"x\":0").getAccountType());
        // Leaving out the avatar key entirely, unlike setting it to null, makes the parse return
        // null.
        assertNull(ApiDeserializer.userFromJson(JsonParser.parseString("{\"api_user\":{\"id\":1,\"account\":{\"id\":7,\"type\":\"courier\"}}}")));
    }

    private void signedInAs(UserType type) {
        // Only the account type is set; the user has no id, login or staff data.
        User user = new User();
        user.setAccountType(type);
        UserManager.get().setCurrentUser(context, "u@example.com", user);
    }

    /**
     * Each confirmation flag becomes the current Date or null; a null courierId means no courier
     * is assigned.
     */
    private static Order order(OrderStatus status, boolean restaurantConfirmed, Long courierId, boolean courierConfirmed) {
        Order order = new Order();
        order.setStatus(status);
        order.setRestaurantConfirmedAt(restaurantConfirmed ? new Date() : null);
        order.setCourierId(courierId);
        order.setCourierConfirmedAt(courierConfirmed ? new Date() : null);
        return order;
    }

    private Action next(UserType type, Order order) {
        signedInAs(type);
        return UserManager.get().nextAction(context, order);
    }

    @Test
    public void nextActionIsTheFirstStepTheRoleMayTake() {
        // An admin on a pending order with nothing confirmed gets CONFIRM.
        assertEquals(Action.CONFIRM, next(UserType.admin, order(OrderStatus.pending, false, null, false)));
        assertEquals(Action.ACCEPT_AS_RESTAURANT, next(UserType.manager, order(OrderStatus.draft, false, null, false)));
        assertEquals(Action.ACCEPT_AS_RESTAURANT, next(UserType.manager_logist, order(OrderStatus.confirm, false, null, false)));
        assertEquals(Action.ASSIGN_COURIER, next(UserType.logist, order(OrderStatus.confirm, false, null, false)));
        // A courier assigned as id 10 on a pending order it has not confirmed gets
        // ACCEPT_AS_COURIER.
        assertEquals(Action.ACCEPT_AS_COURIER, next(UserType.courier, order(OrderStatus.pending, false, 10L, false)));
        // Once both the restaurant and the courier have confirmed, an admin gets PREPARING while a
        // logist or courier gets DELIVERY.
        assertEquals(Action.PREPARING, next(UserType.admin, order(OrderStatus.confirm, true, 10L, true)));
        assertEquals(Action.DELIVERY, next(UserType.logist, order(OrderStatus.confirm, true, 10L, true)));
        assertEquals(Action.DELIVERY, next(UserType.courier, order(OrderStatus.confirm, true, 10L, true)));
        assertEquals(Action.COMPLETE, next(UserType.courier, order(OrderStatus.delivery, true, 10L, true)));
        // A manager gets COMPLETE for a prepared order but nothing for one in delivery.
        assertEquals(Action.COMPLETE, next(UserType.manager, order(OrderStatus.prepared, true, 10L, true)));
        assertNull(next(UserType.manager, order(OrderStatus.delivery, true, 10L, true)));
        // Complete and undo orders give no action, even to an admin.
        assertNull(next(UserType.admin, order(OrderStatus.complete, true, 10L, true)));
        assertNull(next(UserType.admin, order(OrderStatus.undo, false, null, false)));
    }

    @Test
    public void takeawayAndOutsourcedOrdersNeedNoCourier() {
        Order takeaway = order(OrderStatus.confirm, true, null, false);
        takeaway.setTakeaway(true);
        // A takeaway order needs no courier: a restaurant-confirmed order with no courier goes
        // straight to PREPARING.
        assertEquals(Action.PREPARING, next(UserType.admin, takeaway));

        Order outsourced = order(OrderStatus.confirm, true, null, false);
        outsourced.setExternalDelivery(new Gson().fromJson("{\"active\":true}", ExternalDelivery.class));
        // An active external delivery lets a logist go to DELIVERY without a courier.
        assertEquals(Action.DELIVERY, next(UserType.logist, outsourced));
        outsourced.setExternalDelivery(new Gson().fromJson("{\"active\":false}", ExternalDelivery.class));
        // An inactive external delivery falls back to ASSIGN_COURIER.
        assertEquals(Action.ASSIGN_COURIER, next(UserType.logist, outsourced));
    }

    @Test
    public void onlyCouriersSendTheArrivalAndOnlyOnce() {
        Message arrived = new Gson().fromJson("{\"apiUserId\":1,\"category\":\"courier_restaurant_arriving\"}", Message.class);
        // A courier whose api user id is 1 and whose account id is 10 becomes current.
        User courier = ApiDeserializer.userFromJson(JsonParser.parseString("{\"api_user\":{\"id\":1,\"login\":\"u@example.com\","
                + "\"avatar\":{\"medium_square\":null},\"account\":{\"id\":10,\"type\":\"courier\"}}}"));
        UserManager.get().setCurrentUser(context, "u@example.com", courier);
        assertTrue(UserManager.get().canSendArrivingNotification(context));
        // The arrival counts as sent because the message's apiUserId 1 matches the current user's
        // id 1; the message from user 2 does not count.
        assertTrue(UserManager.get().isArrivingSent(context, Collections.singletonList(arrived)));
        Message other = new Gson().fromJson("{\"apiUserId\":2,\"category\":\"courier_restaurant_arriving\"}", Message.class);
        assertFalse(UserManager.get().isArrivingSent(context, Collections.singletonList(other)));

        signedInAs(UserType.logist);
        assertFalse(UserManager.get().canSendArrivingNotification(context));
        // A logist may not send the arrival notice but may UNDO, while a manager may not UNDO.
        assertTrue(UserManager.get().havePermission(context, Action.UNDO));
        signedInAs(UserType.manager);
        assertFalse(UserManager.get().havePermission(context, Action.UNDO));
    }
}
