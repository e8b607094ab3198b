/*
 * Holds named int identifiers for string resources in the nested StringIds class. Each field is
 * fixed, and one of them is assigned in a static block instead of at its declaration.
 */
package com.obnoren.resource;

public final class ResourceIds
{
    public static final class StringIds
    {
        public static final int cmread_auto_assign_userid = 2131165295;

        public static final int cmread_bind_phone = 2131165296;

        public static final int cmread_bind_phone_failed = 2131165297;

        public static final int cmread_bind_phone_success = 2131165298;

        public static final int cmread_change_password = 2131165299;

        public static final int cmread_chapter_free = 2131165300;

        public static final int cmread_chapter_subscribed = 2131165301;

        public static final int cmread_continue_reading = 2131165302;

        public static final int cmread_cooperator = 2131165303;

        public static final int cmread_money_yuan = 2131165304;

        public static final int cmread_password = 2131165305;

        public static final int cmread_price_format = 2131165306;

        public static final int cmread_purchase = 2131165307;

        /**
         * Left unassigned here and set in the static block below.
         */
        public static final int cmread_session_timeout;

        public static final int cmread_subscribe_failed_or_cancelled = 2131165309;

        public static final int cmread_subscribe_success = 2131165310;

        public static final int cmread_unbind_phone = 2131165311;

        public static final int cmread_unbind_phone_failed = 2131165312;

        public static final int cmread_unbind_phone_success = 2131165313;

        public static final int cmread_userid_exist = 2131165314;

        static
        {
            // Because this field is assigned in a static block, it is not a compile-time constant:
            // other classes read it at run time once StringIds is initialized, rather than having
            // it copied in at compile time, and it cannot serve as a switch case label.
            cmread_session_timeout = 2131165308;
        }
    }
}
