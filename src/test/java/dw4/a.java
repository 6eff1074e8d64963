package dw4;

/** Fake completion callback: H1 goes on to the next episode / the series. */
public class a {
    public int nextStarted;

    public void H1(ov4.f player) {
        nextStarted++;
    }
}
