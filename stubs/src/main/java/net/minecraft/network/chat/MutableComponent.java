// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import java.util.function.UnaryOperator;

public interface MutableComponent extends Component {

    MutableComponent m_130938_(UnaryOperator<Style> p0);

    MutableComponent m_130940_(ChatFormatting p0);

    MutableComponent m_130948_(Style p0);

    MutableComponent m_6270_(Style p0);
}
