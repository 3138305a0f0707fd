package com.quavenor.collector.input.multiline

object Tokens {
  val Letters    = 'A'
  val Digits     = '0'
  val Whitespace = 'W'
}

/**
  * Tokenizes a string by replacing each run of numbers and characters with a single token.
  */
object LineLexer {
  /**
    * Only tokenize this many characters of an input line.
    */
  val LexLength = 64
  val MaxTokens = 16

  /**
   * Letter, digit and whitespace runs each collapse into one token; any other character is kept as
   * itself. For example, "2013-05-01 ERR" gives "0-0-0WA".
   */
  def tokenize(line: String): CharSequence = {
    val tokens = new StringBuilder(MaxTokens)
    var last: Char = 0
    var i = 0
    // Reads at most 64 characters and emits at most 16 tokens.
    while (i < math.min(line.length, LexLength) && tokens.length < MaxTokens) {
      val c = line.charAt(i)
      var nextToken: Char = 0
      if (isLetter(c)) {
        if (last != Tokens.Letters) {
          nextToken = Tokens.Letters
        }
      } else if (isDigit(c)) {
        if (last != Tokens.Digits) {
          nextToken = Tokens.Digits
        }
      } else if (isWhitespace(c)) {
        if (last != Tokens.Whitespace) {
          nextToken = Tokens.Whitespace
        }
      } else {
        nextToken = c
      }

      if (nextToken != 0) {
        last = nextToken
        tokens += nextToken
      }

      i += 1
    }
    tokens
  }

  /**
    * Tokenizes a line just enough to see if it matches the specified prefix.
    * @param line Line to test.
    * @param linePrefix Spec prefix.
    * @return Number of characters of spec matched.
    */
  def tokenPrefixMatch(line: String, linePrefix: CharSequence): Int = {
    // Uses the same lexing as tokenize and must stay in step with it, but stops at the first token
    // that differs from linePrefix. An empty prefix returns 0.
    val end = math.min(line.length, LexLength)

    var prefixIndex = 0
    var last: Char = 0
    var i = 0
    while (i < end && prefixIndex < linePrefix.length) {
      val c = line.charAt(i)
      var nextToken: Char = 0
      if (isLetter(c)) {
        if (last != Tokens.Letters) {
          nextToken = Tokens.Letters
        }
      } else if (isDigit(c)) {
        if (last != Tokens.Digits) {
          nextToken = Tokens.Digits
        }
      } else if (isWhitespace(c)) {
        if (last != Tokens.Whitespace) {
          nextToken = Tokens.Whitespace
        }
      } else {
        nextToken = c
      }

      if (nextToken != 0) {
        if (linePrefix.charAt(prefixIndex) != nextToken) {
          return prefixIndex
        }

        prefixIndex += 1
        last = nextToken
      }
      i += 1
    }

    prefixIndex
  }

  /**
   * NUL counts as a letter, so a literal token is never 0, the value that means "no token".
   */
  private def isLetter(c: Char) = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= 128 && c <= Char.MaxValue) || c == 0 || c == 27

  private def isDigit(c: Char) = c >= '0' && c <= '9'

  private def isWhitespace(c: Char) = c == ' ' || c == '\t' || c == '\r' || c == '\n'
}
