/*
 * Checks that the bpm command, run by a player, sends one refusal message and returns false
 * without calling anything else on the sender.
 */
package cc.torravel.bpm;

import cn.nukkit.command.CommandSender;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import sun.misc.Unsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class BPMCommandTest {
    @Test
    public void refusesAPlayerAndDoesNothingElse() throws Exception {
        // Command's constructor needs a running server: the command is made without it
        Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance runs no constructor, so every field of the command keeps its default of
        // null, zero or false.
        BPMCommand command = (BPMCommand) ((Unsafe) unsafe.get(null)).allocateInstance(BPMCommand.class);
        List<String> calls = new ArrayList<>();
        // The proxy records each call with its arguments and answers true to isPlayer and null to
        // everything else, so the list asserted below is the sender's whole part in the call.
        CommandSender player = (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CommandSender.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return method.getName().equals("isPlayer") ? true : null;
                });
        assertFalse(command.execute(player, "bpm", new String[]{"-d", "BPM"}));
        assertEquals(Arrays.asList("isPlayer", "sendMessage[只能在控制台执行此命令。]"), calls);
    }
}
