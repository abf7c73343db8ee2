package com.dormelio.groupware.appshare.module.common;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.util.Debug;

import java.awt.event.KeyEvent;

public class ASKeyUtils
{

   public static int remapGlyph(char aGlyph)
   {
      char targetGlyph = aGlyph;
      if (aGlyph >= 'A' && aGlyph <= 'Z') {
         targetGlyph = Character.toLowerCase(targetGlyph);
      }
      int value = 0;
      
      switch(targetGlyph) {
         // control characters map to their letter keys
         case '\u0001': value = KeyEvent.VK_A; break;
         case '\u0002': value = KeyEvent.VK_B; break;
         case '\u0003': value = KeyEvent.VK_C; break;
         case '\u0004': value = KeyEvent.VK_D; break;
         case '\u0005': value = KeyEvent.VK_E; break;
         case '\u0006': value = KeyEvent.VK_F; break;
         case '\u0007': value = KeyEvent.VK_G; break;
         case '\u000b': value = KeyEvent.VK_K; break;
         case '\f': value = KeyEvent.VK_L; break;
         case '\r': value = KeyEvent.VK_M; break;
         case '\u000e': value = KeyEvent.VK_N; break;
         case '\u000f': value = KeyEvent.VK_O; break;
         case '\u0010': value = KeyEvent.VK_P; break;
         case '\u0011': value = KeyEvent.VK_Q; break;
         case '\u0012': value = KeyEvent.VK_R; break;
         case '\u0013': value = KeyEvent.VK_S; break;
         case '\u0014': value = KeyEvent.VK_T; break;
         case '\u0015': value = KeyEvent.VK_U; break;
         case '\u0016': value = KeyEvent.VK_V; break;
         case '\u0017': value = KeyEvent.VK_W; break;
         case '\u0018': value = KeyEvent.VK_X; break;
         case '\u0019': value = KeyEvent.VK_Y; break;
         case '\u001a': value = KeyEvent.VK_Z; break;
         case '\t': value = KeyEvent.VK_TAB; break;         
         case '\n': value = KeyEvent.VK_ENTER; break;
         case '\b': value = KeyEvent.VK_BACK_SPACE; break;
         case ' ': value = KeyEvent.VK_SPACE; break;
         case '\u001b': value = KeyEvent.VK_ESCAPE; break;
         case '\u007f': value = KeyEvent.VK_DELETE; break;
         case '!': value = KeyEvent.VK_EXCLAMATION_MARK; break;
         case '"': value = KeyEvent.VK_QUOTEDBL; break;
         case '#': value = KeyEvent.VK_NUMBER_SIGN; break;
         case '$': value = KeyEvent.VK_DOLLAR; break;
         case '%': value = KeyEvent.VK_5; break;
         case '&': value = KeyEvent.VK_AMPERSAND; break;
         case '\'': value = KeyEvent.VK_QUOTE; break;
         case '(': value = KeyEvent.VK_9; break;
         case ')': value = KeyEvent.VK_0; break; 
         case '*': value = KeyEvent.VK_ASTERISK; break;
         case '+': value = KeyEvent.VK_PLUS; break;
         case ',': value = KeyEvent.VK_COMMA; break; 
         case '-': value = KeyEvent.VK_MINUS; break; 
         case '.': value = KeyEvent.VK_PERIOD; break; 
         case '/': value = KeyEvent.VK_SLASH; break;
         case '0': value = KeyEvent.VK_0; break;
         case '1': value = KeyEvent.VK_1; break;
         case '2': value = KeyEvent.VK_2; break;
         case '3': value = KeyEvent.VK_3; break;
         case '4': value = KeyEvent.VK_4; break;
         case '5': value = KeyEvent.VK_5; break;
         case '6': value = KeyEvent.VK_6; break;
         case '7': value = KeyEvent.VK_7; break;
         case '8': value = KeyEvent.VK_8; break;
         case '9': value = KeyEvent.VK_9; break;
         case ':': value = KeyEvent.VK_COLON; break;
         case ';': value = KeyEvent.VK_SEMICOLON; break;
         case '<': value = KeyEvent.VK_LESS; break;
         case '=': value = KeyEvent.VK_EQUALS; break;
         case '>': value = KeyEvent.VK_GREATER; break;
         case '?': value = KeyEvent.VK_SLASH; break;
         case '@': value = KeyEvent.VK_AT; break;
         case '[': value = KeyEvent.VK_OPEN_BRACKET; break;
         case '\\': value = KeyEvent.VK_BACK_SLASH; break;
         case ']': value = KeyEvent.VK_CLOSE_BRACKET; break;
         case '^': value = KeyEvent.VK_CIRCUMFLEX; break;
         case '_': value = KeyEvent.VK_UNDERSCORE; break;
         case '`': value = KeyEvent.VK_BACK_QUOTE; break;
         case 'a': value = KeyEvent.VK_A; break;
         case 'b': value = KeyEvent.VK_B; break;      
         case 'c': value = KeyEvent.VK_C; break;      
         case 'd': value = KeyEvent.VK_D; break;         
         case 'e': value = KeyEvent.VK_E; break;
         case 'f': value = KeyEvent.VK_F; break;
         case 'g': value = KeyEvent.VK_G; break;
         case 'h': value = KeyEvent.VK_H; break;
         case 'i': value = KeyEvent.VK_I; break;
         case 'j': value = KeyEvent.VK_J; break;
         case 'k': value = KeyEvent.VK_K; break;
         case 'l': value = KeyEvent.VK_L; break;         
         case 'm': value = KeyEvent.VK_M; break;
         case 'n': value = KeyEvent.VK_N; break;
         case 'o': value = KeyEvent.VK_O; break;
         case 'p': value = KeyEvent.VK_P; break;
         case 'q': value = KeyEvent.VK_Q; break;
         case 'r': value = KeyEvent.VK_R; break;
         case 's': value = KeyEvent.VK_S; break;
         case 't': value = KeyEvent.VK_T; break;
         case 'u': value = KeyEvent.VK_U; break;
         case 'v': value = KeyEvent.VK_V; break;
         case 'w': value = KeyEvent.VK_W; break;
         case 'x': value = KeyEvent.VK_X; break;
         case 'y': value = KeyEvent.VK_Y; break;
         case 'z': value = KeyEvent.VK_Z; break;
         case '{': value = KeyEvent.VK_BRACELEFT; break;
         case '|': value = KeyEvent.VK_BACK_SLASH; break;
         case '}': value = KeyEvent.VK_BRACERIGHT; break;
         case '~': value = KeyEvent.VK_BACK_QUOTE; break; 
         
         // direct remappings here:
         case '\u00E5': value = KeyEvent.VK_A; // å
                        break;                              
         case '\u222B': value = KeyEvent.VK_B; // ∫
                        break;
         case '\u00E7': value = KeyEvent.VK_C; // ç
                        break;
         case '\u2202': value = KeyEvent.VK_D; // ∂
                        break;
         case '\u00B4': value = KeyEvent.VK_E; // ´
                        break;
         case '\u0192': value = KeyEvent.VK_F; // ƒ
                        break;
         case '\u00A9': value = KeyEvent.VK_G; // ©
                        break;
         case '\u02D9': value = KeyEvent.VK_H; // ˙
                        break;
         case '\u02C6': value = KeyEvent.VK_I; // ˆ
                        break;
         case '\u2206': value = KeyEvent.VK_J; // ∆
                        break;
         case '\u02DA': value = KeyEvent.VK_K; // ˚
                        break;
         case '\u00AC': value = KeyEvent.VK_L; // ¬
                        break;
         case '\u00B5': value = KeyEvent.VK_M; // µ
                        break;
         case '\u02DC': value = KeyEvent.VK_N; // ˜
                        break;
         case '\u00F8': value = KeyEvent.VK_O; // ø
                        break;
         case '\u03C0': value = KeyEvent.VK_P; // π
                        break;
         case '\u0153': value = KeyEvent.VK_Q; // œ
                        break; 
         case '\u00AE': value = KeyEvent.VK_R; // ®
                        break;
         case '\u00DF': value = KeyEvent.VK_S; // ß
                        break;
         case '\u2020': value = KeyEvent.VK_T; // †
                        break;
         case '\u00A8': value = KeyEvent.VK_U; // ¨
                        break;
         case '\u221A': value = KeyEvent.VK_V; // √
                        break;
         case '\u2211': value = KeyEvent.VK_W; // ∑
                        break;
         case '\u2248': value = KeyEvent.VK_X; // ≈
                        break;
         case '\u00A5': value = KeyEvent.VK_Y; // ¥
                        break;
         case '\u03A9': value = KeyEvent.VK_Z; // Ω
                        break;
      } // switch
      
      // display glyph to keysym remapping if appropriate mask is set
      if (AppShareDebug.KEYS.show()) {
         Debug.message(classForName("com.dormelio.groupware.appshare.module.common.ASKeyUtils"), "remapGlyph", new StringBuffer()
               .append(aGlyph).append(" (0x").append(Integer.toHexString(aGlyph & 0xFFFF)).append(") => ").append(value).append(" (")
               .append(KeyEvent.getKeyText(value)).append(")").toString());
      }

      return value;
   } // remapGlyph(char)

   
   static Class classForName(String name)
   {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   } 
   
}
