package com.dormelio.groupware.calculator;

import com.dormelio.util.I18n;

import java.text.DecimalFormatSymbols;
import java.text.ParseException;

/** Since the tokenizer in Java can't handle both letters and numbers at the same
 * time, we'll provide our own tokenizer. The classes implemented here are
 * intentionally incompatible with the ones provided in java.util. Space
 * characters between tokens are skipped; any other character that can't start
 * a token causes a ParseException.
 * <P>
 * In all of the following, last is the beginning offset of the last token and
 * cursor is the beginning offset of the next unconsumed token (the 'scan
 * pointer' if you will).
 * <P>
 * Tokens are defined as either a single delimiter character, a nonzero number
 * of letters, or a nonzero number of digits and decimal separators.
 * Delimiters are defined as the set {'/','*','(',')','+','-','^'}.
 */
public class FunctionTokenizer
{
	/** The set of delimiter characters for tokens */
	final static String Delimiters = "+-*/^()";

	/** Source of internationalized strings */
	I18n i18n = new I18n(this);

	/** The expression being tokenized */
	String expression = null;

	/** The cursor offset of the last token returned */
	int last = -1;

	/** The cursor offset of the next token to be returned */
	int cursor = 0;

	/** The formatting symbols in use for number parsing */
	DecimalFormatSymbols symbols = new DecimalFormatSymbols();

	/** Cached separator character used for speedup. */
	char decimal = symbols.getDecimalSeparator();

	/**
	 * Create a new tokenizer for a given expression.
	 *
	 * @param expression the expression to tokenize
	 */
	public FunctionTokenizer(String expression)
	{
		// decimal comes from the default locale's symbols and must stay in step with the separator
		// Function uses when parsing numbers.
		this.expression = expression;
	}

	/**
	 * Return a boolean indicating whether or not there are more tokens available
	 * in this expression. Leading space characters are skipped; any other
	 * remaining character counts as the start of a token.
	 *
	 * @return boolean indicating the existence of more tokens in this expression
	 */
	public boolean hasMoreTokens()
	{
		// isSpaceChar matches Unicode space separators only. A tab or newline is not skipped and
		// later fails in nextToken with badChar.
		while (cursor < expression.length() && Character.isSpaceChar(expression.charAt(cursor)))
		{
			cursor++;
		}

		return cursor < expression.length();
	}

	/**
	 * Return the next available token as a string. If there are no more tokens,
	 * null is returned. A character that can't start a token causes a
	 * ParseException.
	 *
	 * @return the next token as a string
	 * @throws ParseException thrown if any failures occur while parsing
	 */
	public String nextToken() throws ParseException
	{
		// Skip over any spaces
		while (cursor < expression.length() && Character.isSpaceChar(expression.charAt(cursor)))
		{
			cursor++;
		}

		// Current token has to begin where the new cursor is
		last = cursor;

		// No more tokens
		if (last >= expression.length())
		{
			// Returns null once the text is used up; callers check hasMoreTokens first.
			return null;
		}

		char c = expression.charAt(last);

		// Each delimiter is its own token, so "**" yields two '*' tokens.
		if (Delimiters.indexOf(c) >= 0)
		{
			// Delimiters are viewed as a single token
			cursor++;
		}
		else if (Character.isLetter(c))
		{
			// Letters grab until they aren't letters
			while ((cursor < expression.length()) && Character.isLetter(expression.charAt(cursor)))
			{
				// A run of letters is one token: "sinx" is a single name, while "2x" splits into
				// "2" and "x".
				cursor++;
			}
		}
		else if (c == decimal || Character.isDigit(c))
		{
			// Numbers or decimal points
			while ((cursor < expression.length()) && (Character.isDigit(expression.charAt(cursor)) || expression.charAt(cursor) == decimal))
			{
				// Digits and separators are taken together without counting the separators, so
				// "1.2.3" is one token, left to the number parser.
				cursor++;
			}
		}
		else
		{
			// cursor still equals last here, so the offset points at the rejected character.
			throw new ParseException(i18n.getString("FunctionTokenizer.badChar", new Character(c)), cursor);
		}

		String token = expression.substring(last, cursor);

		return token;
	}

	/**
	 * Return the beginning cursor offset of the last token returned by a call to
	 * nextToken().
	 *
	 * @return offset of the beginning of last token returned
	 */
	public int lastTokenOffset()
	{
		return last;
	}
}
