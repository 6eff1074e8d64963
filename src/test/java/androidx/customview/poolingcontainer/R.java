package androidx.customview.poolingcontainer;

/** The pooling-container library's resource ids (its aar's R is not generated here). */
public final class R {
    public static final class id {
        public static int is_pooling_container_tag = 0x7f0b0100;
        public static int pooling_container_listener_holder_tag = 0x7f0b0101;
    }
}
