/*
 * Masks keywords in text with "***". loadKeywords turns the list into one case-insensitive regular
 * expression over each keyword's URL-encoded form. filter URL-encodes the input, replaces the
 * matches and decodes the result, so matching happens on encoded text. loadKeywords also builds a
 * character trie from the trimmed words, which matchAt walks to find keyword runs for findKeywords
 * and containsKeyword. Until a pattern exists, filter returns text unchanged.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class KeywordFilter
{
	private List<String> keywords;
	private Pattern pattern;
	// Character-keyed trie; every node marks a word end with "isEnd"
	private HashMap trie;
	/**
	 * Mode 1 stops at the shortest keyword found; any other value keeps the longest.
	 */
	private int matchMode = 1;

	public KeywordFilter()
	{
		trie = new HashMap();
	}

	public final void loadKeywords(List<String> keywordList)
			throws UnsupportedEncodingException
	{
		keywords = keywordList;
		StringBuffer regex = new StringBuffer();
		int length = keywordList.size();
		
		for (int i = 0; i < length; i++)
		{
			// The trie takes this trimmed raw word, while the pattern takes its URL-encoded form,
			// because filter runs the pattern over URL-encoded input.
			String rawKeyword = keywordList.get(i).trim();
			String keyword =keywordList.get(i).trim();
			// Blank entries are skipped before the separator step, so they add no empty alternative.
			if (StringUtil.isEmpty(keyword))
				continue;
			// add the keyword to regex system;
			keyword = URLEncoder.encode(keyword);
			if (keyword.contains("*"))
			{
				keyword = keyword.replace("*", "\\*");
			}
			else if (keyword.contains("."))
			{
				keyword = keyword.replace(".", "\\.");
			}
			else if (keyword.contains("?"))
			{
				keyword = keyword.replace("?", "\\?");
			}
			else if (keyword.contains("+"))
			{
				keyword = keyword.replace("+", "\\+");
			}
			else if (keyword.contains("$"))
			{
				keyword = keyword.replace("$", "\\$");
			}
			else if (keyword.contains("^"))
			{
				keyword = keyword.replace("^", "\\^");
			}
			else if (keyword.contains("["))
			{
				keyword = keyword.replace("[", "\\[");
			}
			else if (keyword.contains("]"))
			{
				keyword = keyword.replace("]", "\\]");
			}
			else if (keyword.contains("("))
			{
				keyword = keyword.replace("(", "\\(");
			}
			else if (keyword.contains(")"))
			{
				keyword = keyword.replace(")", "\\)");
			}
			else if (keyword.contains("{"))
			{
				keyword = keyword.replace("{", "\\{");
			}
			else if (keyword.contains("}"))
			{
				keyword = keyword.replace("}", "\\}");
			}
			else if (keyword.contains("|"))
			{
				keyword = keyword.replace("|", "\\|");
			}
			else if (keyword.contains("/"))
			{
				keyword = keyword.replace("/", "\\/");
			}
			else if (keyword.contains("\\"))
			{
				keyword = keyword.replace("\\", "\\\\");
			}

			// The separator goes before every keyword but the first that survives the blank check.
			if (regex.length() > 0)
			{
				regex.append("|");
			}
			regex = regex.append(keyword);

			HashMap currentNode = trie;
			for (int wordIndex = 0; wordIndex < rawKeyword.length(); wordIndex++)
			{
				char ch = rawKeyword.charAt(wordIndex);
				// Child nodes are keyed by the autoboxed Character, which matches the
				// Character.valueOf lookups in matchAt. Each node also holds the String key
				// "isEnd".
				HashMap childNode = (HashMap) currentNode.get(ch);
				if (childNode != null)
				{
					currentNode = childNode;
				}
				else
				{
					childNode = new HashMap();
					childNode.put("isEnd", "0");
					currentNode.put(ch, childNode);
					currentNode = childNode;
				}
				// An end mark stays "1" once set, even when a longer word later passes through the
				// node. After loading "ab" and "abc", the node for b is still an end.
				if (wordIndex == rawKeyword.length() - 1)
				{
					currentNode.put("isEnd", "1");
				}
			}
		}
		// The pattern is replaced only after the whole list is processed; the trie keeps nodes
		// from any earlier load, since nothing here clears it. A list without keywords leaves no
		// pattern. A match starts only where no percent escape is open, so a keyword never
		// matches the hex digits of an escape.
		pattern = regex.length() == 0 ? null
				: Pattern.compile("(?<!%.?)(?:" + regex + ")", Pattern.CASE_INSENSITIVE);
	}

	private void clearTrie()
	{
		this.trie.clear();
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	/**
	 * Walks the trie from offset one character at a time and returns the length of a keyword
	 * starting there, or 0. With "ab" and "abc" loaded and the text "abcd", mode 1 returns 2 at
	 * the first end mark, while mode 2 keeps going and returns 3.
	 */
	private int matchAt(String text, int offset, int matchMode)
	{
		int searchTextLen = text.length();
		int match = 0;
		int maxHit = 0;
		HashMap nextNode = trie;

		for (; offset < searchTextLen; ++offset)
		{
			char oneword = text.charAt(offset);
			nextNode = (HashMap) nextNode.get(Character.valueOf(oneword));
			if (nextNode != null)
			{
				match++;
			}
			else
			{
				break;
			}

			// Every non-root node gets "isEnd" when it is created, so this value is never null.
			String isKeyWord = (String) nextNode.get("isEnd");
			if (isKeyWord.equals("1"))
			{
				if (matchMode == 1)
				{ // 1：最小匹配规则
					return match;
				}
				else
				{ // 2：最大匹配规则
					maxHit = match;
				}
			}
		}
		return maxHit;
	}

	private Set<String> findKeywords(String text)
	{
		Set<String> keys = new HashSet<String>();
		int wordLength = text.length();

		// After a hit, the scan jumps past the matched text so that hits never overlap; otherwise
		// it moves on one character.
		for (int l = 0; l < wordLength;)
		{
			int len = matchAt(text, l, matchMode);
			if (len > 0)
			{
				keys.add(text.substring(l, l + len));
				l += len;
			}
			else
			{
				l++;
			}
		}

		return keys;
	}

	private boolean containsKeyword(String text)
	{
		boolean contain = false;
		int wordLength = text.length();

		// This always uses mode 1 whatever matchMode holds, since any hit is enough.
		for (int l = 0; l < wordLength; ++l)
		{
			int len = matchAt(text, l, 1);
			if (len > 0)
			{
				contain = true;
				break;
			}
		}

		return contain;
	}

	private int getMatchMode()
	{
		return this.matchMode;
	}

	private void setMatchMode(int matchMode)
	{
		this.matchMode = matchMode;
	}

	private String maskKeywords(String text)
	{
		if (keywords != null)
		{
			for (String keyword : keywords)
			{
				text = text.replace(keyword, "***");
			}
		}
		return text;
	}

	public final String filter(String text)
	{
		if (pattern == null)
			return text;
		try
		{
			// With the keyword "ab", the input "xABy" encodes unchanged, the case-insensitive
			// pattern replaces "AB" with the encoded "***", and decoding gives "x***y". An
			// encoding failure is printed and the input is returned as it was.
			text = URLDecoder.decode(pattern.matcher(URLEncoder.encode(text, "utf-8"))
					.replaceAll(URLEncoder.encode("***")), "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return text;
	}

	public static void main(String[] argv)
	{
		KeywordFilter filter = new KeywordFilter();
		List keywords = new ArrayList();
		keywords.add("中国人");
		keywords.add("中国男人");

		boolean contain = filter.containsKeyword("中 国人民站起来了");
		System.out.println(contain);
		// get dirty words;
		Set dirtyWords = filter.findKeywords("中 国人民站起来了");
		System.out.println(dirtyWords);
	}
}
