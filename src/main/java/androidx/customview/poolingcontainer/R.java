package androidx.customview.poolingcontainer;

/** customview-poolingcontainer's resource ids, as the app build would generate them from its R.txt. */
public final class R {
    public static final class id {
        public static int is_pooling_container_tag = 0x7f0b0100;
        public static int pooling_container_listener_holder_tag = 0x7f0b0101;
    }
}
