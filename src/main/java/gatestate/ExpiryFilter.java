package gatestate;

import java.util.function.Predicate;

// True for a token that no redeem can accept any more: redeem allows at most 5000 ms.
public final class ExpiryFilter implements Predicate<Token> {
    public final long now;

    public ExpiryFilter(long now) {
        this.now = now;
    }

    @Override
    public boolean test(Token token) {
        return now < token.time || now - token.time >= 5000;
    }
}
